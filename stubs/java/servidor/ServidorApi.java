// Stand-in for the app's API server, which can't be had here: a small working replacement on the
// JDK's HTTP server. It answers every call that util/ConnectionInterface declares, at Globais' paths,
// computing each answer from the request, the clock and its data (stubs/dados.json). Device tokens,
// registered users and feedback are kept in memory.
package servidor;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import velritor.android.crosswalk.util.Globais;

public class ServidorApi {
    static class Usuario {
        int Id;
        String Nome, Email, cpf, senha;
    }

    static class Parada {
        String codigo;
        double Lat, Long;
    }

    /** One line's passage at one stop, {@code minutos} after the trip leaves its first stop. */
    static class Passagem {
        String parada, codigo;
        int minutos;
    }

    /** Trips leave every {@code intervalo} minutes from midnight; the vehicles take them in turn. */
    static class Linha {
        String linha, itinerario, itinerarioCodigo, sentido, descricao, descricaoSentido, linhaDescricao,
                empresaDescricao, pontos;
        int intervalo;
        List<String> carros;
        List<Passagem> passagens;
    }

    static class Dados {
        List<Usuario> usuarios;
        List<Parada> paradas;
        List<Linha> linhas;
    }

    static class Erro extends RuntimeException {
        final int status;

        Erro(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }
    }

    private static final DateTimeFormatter FORMATO_CHEGADA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
    private final Gson gson = new Gson();
    private final Dados dados;
    private final Clock relogio;
    private final Map<String, String> tokensPorDispositivo = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Every feedback received, each with the form fields as sent. */
    public final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<>();
    private HttpServer http;

    public ServidorApi(Path arquivoDados, Clock relogio) throws IOException {
        try (Reader leitor = Files.newBufferedReader(arquivoDados, StandardCharsets.UTF_8)) {
            dados = gson.fromJson(leitor, Dados.class);
        }
        this.relogio = relogio;
    }

    /** Listens on 127.0.0.1 at a free port and returns the base URL for Globais.URL_SERVIDOR. */
    public String iniciar() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::atender);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void parar() {
        http.stop(0);
    }

    private void atender(HttpExchange troca) throws IOException {
        int status = 200;
        Object resposta;
        try {
            if (!"POST".equals(troca.getRequestMethod())) {
                throw new Erro(405, "Use POST");
            }
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            resposta = responder(troca.getRequestURI().getPath().substring("/api/".length()), formulario(corpo));
        } catch (Erro e) {
            status = e.status;
            resposta = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            resposta = "Requisição inválida";
        }
        byte[] json = gson.toJson(resposta).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, json.length);
        troca.getResponseBody().write(json);
        troca.close();
    }

    private static Map<String, String> formulario(String corpo) {
        Map<String, String> campos = new HashMap<>();
        for (String par : corpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return campos;
    }

    private synchronized Object responder(String caminho, Map<String, String> f) {
        switch (caminho) {
            case Globais.URL_OBTER_TOKEN:
                String token = tokensPorDispositivo.computeIfAbsent(obrigatorio(f, "macaddress"), d -> UUID.randomUUID().toString());
                tokens.add(token);
                return mapa("Usuario", "", "NomeUsuario", "", "Token", token, "Email", "",
                        "Expiration", LocalDateTime.now(relogio).plusDays(30).toString());
            case Globais.URL_LOGIN_USUARIO:
                for (Usuario u : dados.usuarios) {
                    if (u.Email.equalsIgnoreCase(f.get("usuario")) && u.senha.equals(f.get("senha"))) {
                        return mapa("token", novoToken());
                    }
                }
                throw new Erro(401, "Usuário ou senha inválidos");
            case Globais.URL_FEEDBACK:
                feedbacks.add(f);
                return "Feedback recebido";
        }
        if (!tokens.contains(f.get("token"))) {
            throw new Erro(401, "Token inválido");
        }
        switch (caminho) {
            case Globais.URL_CADASTRAR_USUARIO:
                Usuario novo = new Usuario();
                novo.Id = dados.usuarios.stream().mapToInt(u -> u.Id).max().orElse(0) + 1;
                novo.Nome = obrigatorio(f, "nome");
                novo.Email = obrigatorio(f, "email");
                novo.cpf = obrigatorio(f, "cpf");
                novo.senha = obrigatorio(f, "senha");
                dados.usuarios.add(novo);
                return cadastro(novo);
            case Globais.URL_ESQUECI_SENHA:
                usuarioPorCpf(f.get("cpf"), 404);
                return mapa("token", UUID.randomUUID().toString());
            case Globais.URL_ALTERAR_SENHA:
                Usuario usuario = usuarioPorCpf(f.get("cpf"), 403);
                if (!usuario.senha.equals(f.get("senhaatual"))) {
                    throw new Erro(403, "Senha atual incorreta");
                }
                usuario.senha = obrigatorio(f, "novasenha");
                return cadastro(usuario);
            case Globais.URL_LISTA_PARADAS:
                // The box around the point halves with each zoom level: about 5 km each way at 15.
                double raio = 0.05 * Math.pow(2, 15 - Integer.parseInt(f.getOrDefault("zoom", "15")));
                List<Object> paradas = new ArrayList<>();
                for (Parada p : dados.paradas) {
                    if (!f.containsKey("latitude") || (Math.abs(p.Lat - Double.parseDouble(f.get("latitude"))) <= raio
                            && Math.abs(p.Long - Double.parseDouble(f.get("longitude"))) <= raio)) {
                        paradas.add(mapa("codigo", p.codigo, "Lat", String.valueOf(p.Lat), "Long", String.valueOf(p.Long)));
                    }
                }
                return paradas;
            case Globais.URL_LOCALIZEME_PARADA_PROXIMA:
                double lat = Double.parseDouble(obrigatorio(f, "latitude"));
                double lon = Double.parseDouble(obrigatorio(f, "longitude"));
                Parada proxima = dados.paradas.stream()
                        .min(Comparator.comparingDouble(p -> distancia(lat, lon, p.Lat, p.Long))).orElseThrow();
                return linhasNaParada(proxima, distancia(lat, lon, proxima.Lat, proxima.Long));
            case Globais.URL_LOCALIZEME_LINHAS_PARADA:
                for (Parada p : dados.paradas) {
                    if (p.codigo.equals(f.get("parada"))) {
                        return linhasNaParada(p, null);
                    }
                }
                throw new Erro(404, "Parada desconhecida");
            case Globais.URL_PARADAS:
                return carros(obrigatorio(f, "linha").split(","), obrigatorio(f, "itinerario").split(","),
                        obrigatorio(f, "parada").split(","));
            case Globais.URL_PARADAS_ESPECIFICAS:
                return rotas(obrigatorio(f, "itinerario"));
            default:
                throw new Erro(404, "Caminho desconhecido");
        }
    }

    private static String obrigatorio(Map<String, String> f, String campo) {
        String valor = f.get(campo);
        if (valor == null) {
            throw new Erro(400, "Falta o campo " + campo);
        }
        return valor;
    }

    private String novoToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private Usuario usuarioPorCpf(String cpf, int statusSeDesconhecido) {
        for (Usuario u : dados.usuarios) {
            if (u.cpf.equals(cpf)) {
                return u;
            }
        }
        throw new Erro(statusSeDesconhecido, "CPF desconhecido");
    }

    private static Map<String, Object> cadastro(Usuario u) {
        return mapa("Id", u.Id, "Nome", u.Nome, "Email", u.Email, "FotoThumbnail", "");
    }

    private List<Object> linhasNaParada(Parada parada, Double distancia) {
        List<Object> linhas = new ArrayList<>();
        for (Linha l : dados.linhas) {
            for (Passagem p : l.passagens) {
                if (p.parada.equals(parada.codigo)) {
                    Map<String, Object> linha = mapa("linha", l.linha, "itinerario", l.itinerario,
                            "itinerarioCodigo", l.itinerarioCodigo, "sentido", l.sentido, "codigo", p.codigo,
                            "latitude", parada.Lat, "longitude", parada.Long, "descricao", l.descricao,
                            "descricaoSentido", l.descricaoSentido, "linhaDescricao", l.linhaDescricao,
                            "empresaDescricao", l.empresaDescricao);
                    linha.put("distanciaPontoUsuario", distancia);
                    linhas.add(linha);
                }
            }
        }
        return linhas;
    }

    /** Position i of each list names one line at one stop; each gets its next three trips. */
    private List<Map<String, Object>> carros(String[] linhas, String[] itinerarios, String[] codigos) {
        LocalDateTime agora = LocalDateTime.now(relogio);
        LocalDateTime meiaNoite = agora.toLocalDate().atStartOfDay();
        double agoraMin = Duration.between(meiaNoite, agora).getSeconds() / 60.0;
        List<Map<String, Object>> carros = new ArrayList<>();
        for (int i = 0; i < linhas.length && i < itinerarios.length && i < codigos.length; i++) {
            for (Linha l : dados.linhas) {
                for (Passagem p : l.passagens) {
                    if (!l.linha.equals(linhas[i]) || !l.itinerario.equals(itinerarios[i]) || !p.codigo.equals(codigos[i])) {
                        continue;
                    }
                    int duracao = l.passagens.get(l.passagens.size() - 1).minutos;
                    long viagem = (long) Math.ceil((agoraMin - p.minutos) / l.intervalo);
                    for (int n = 0; n < 3; n++, viagem++) {
                        double partida = viagem * l.intervalo;
                        LocalDateTime chegada = meiaNoite.plusSeconds(Math.round((partida + p.minutos) * 60));
                        // A trip that has not left yet has no vehicle: it waits at the first stop.
                        boolean planejada = partida > agoraMin;
                        double[] posicao = pontoDaRota(l.pontos, planejada ? 0 : (agoraMin - partida) / duracao);
                        carros.add(mapa("Carro", planejada ? "FKEPlanejado" : l.carros.get((int) Math.floorMod(viagem, l.carros.size())),
                                "Linha", l.linha, "Itinerario", l.itinerario, "sentido", l.sentido,
                                "PrevisaoDeChegada", chegada.format(FORMATO_CHEGADA),
                                "latitude", posicao[0], "longitude", posicao[1],
                                "empresaDescricao", l.empresaDescricao,
                                "IDViagemPrevista", l.itinerarioCodigo + "-" + viagem,
                                "Minutos", (int) Duration.between(agora, chegada).toMinutes()));
                    }
                }
            }
        }
        carros.sort(Comparator.comparingInt(c -> (Integer) c.get("Minutos")));
        return carros;
    }

    /** The point at the given fraction of the route's length; pontos is "lat lon" joined by | or &. */
    private static double[] pontoDaRota(String pontos, double fracao) {
        List<double[]> rota = new ArrayList<>();
        for (String ponto : pontos.split("[|&]")) {
            String[] partes = ponto.trim().split(" ");
            rota.add(new double[]{Double.parseDouble(partes[0]), Double.parseDouble(partes[1])});
        }
        double total = 0;
        for (int i = 1; i < rota.size(); i++) {
            total += Math.hypot(rota.get(i)[0] - rota.get(i - 1)[0], rota.get(i)[1] - rota.get(i - 1)[1]);
        }
        double restante = fracao * total;
        for (int i = 1; i < rota.size(); i++) {
            double[] a = rota.get(i - 1), b = rota.get(i);
            double trecho = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (restante <= trecho && trecho > 0) {
                return new double[]{a[0] + (b[0] - a[0]) * restante / trecho, a[1] + (b[1] - a[1]) * restante / trecho};
            }
            restante -= trecho;
        }
        return rota.get(rota.size() - 1);
    }

    /** The routes named by linha + itinerario; several may come in one comma list. */
    private List<Object> rotas(String nomes) {
        List<Object> rotas = new ArrayList<>();
        for (String nome : nomes.split(",")) {
            for (Linha l : dados.linhas) {
                if (nome.equals(l.linha + l.itinerario)) {
                    List<Object> paradas = new ArrayList<>();
                    for (Passagem p : l.passagens) {
                        for (Parada parada : dados.paradas) {
                            if (parada.codigo.equals(p.parada)) {
                                paradas.add(mapa("codigo", parada.codigo, "Lat", String.valueOf(parada.Lat),
                                        "Long", String.valueOf(parada.Long)));
                            }
                        }
                    }
                    rotas.add(mapa("paradas", paradas, "pontos", l.pontos, "itinerario", nome));
                }
            }
        }
        return rotas;
    }

    /** Distance in metres. */
    private static double distancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, Object> mapa(Object... chavesEValores) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        for (int i = 0; i < chavesEValores.length; i += 2) {
            mapa.put((String) chavesEValores[i], chavesEValores[i + 1]);
        }
        return mapa;
    }
}
