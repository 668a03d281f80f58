/*
 * Shows the lines serving a stop as RecyclerView rows, each with line number, destination,
 * direction, arrival time and a favourite star. Binding fills every row view from a Linha and its
 * optional Carro. Tapping the star flips the line's membership in a string set kept in
 * SharedPreferences, updates the shared list and re-sorts it so favourites come first. Tapping the
 * rest of a row opens CarrosPorLinhaActivity with the line, stop and labels as intent extras.
 */
package velritor.android.crosswalk.parada;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.carros.CarrosPorLinhaActivity;
import velritor.android.crosswalk.models.Linha;

public class AdapterParadas extends RecyclerView.Adapter<AdapterParadas.ViewHolder> {

    private Context context;
    /**
     * The caller's list itself, not a copy: favourite clicks change its isFavorito flags and sort
     * it in place, so the caller sees the new order too.
     */
    private List<Linha> lista_itens;
    private String parada;
    ViewHolder vh;
    String hora = "";
    String data = "";

    public AdapterParadas(Context context, List<Linha> listaItens, String parada) {
        this.context = context;

        this.lista_itens = listaItens;
        this.parada = parada;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_lista_paradas, parent, false);
        vh = new ViewHolder(view);
        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Linha item = this.lista_itens.get(position);

        // A destination is only linhaDescricao when the itinerary repeats it or is " - ";
        // otherwise both are joined with a space, e.g. "Centro" and "Via Norte" give "Centro Via
        // Norte".
        String destino = "";
        if(item.linhaDescricao.equals(item.itinerario) || item.itinerario.equals(" - ")) {
            destino = item.linhaDescricao;
        } else {
            destino = item.linhaDescricao + " " + item.itinerario;
        }
        String linha = item.linha;
        // Drops the first three characters, so "0101234" shows as "1234"; a linha shorter than
        // three characters throws StringIndexOutOfBoundsException.
        String numeroLinha = linha.substring(3,linha.length());
        holder.tvLinha.setText(numeroLinha);
        holder.tvDestino.setText(destino);
        holder.tvSentido.setText(item.descricaoSentido);
        // Both branches set tvTempo, tvHorarioLabel and tvHorario, so a recycled holder never
        // keeps text from the row it showed before.
        if (item.carro != null){
            holder.tvHorario.setText(stringDateToHour(item.carro.PrevisaoDeChegada));

            // Fewer than three minutes, including zero or negative values, shows "Breve"; 5 shows
            // "5 min".
            if(item.carro.Minutos >= 3)
                holder.tvTempo.setText(item.carro.Minutos + " min");
            else
                holder.tvTempo.setText("Breve");
            // Only a Carro value of exactly "FKEPlanejado" gets the estimate label; every other
            // vehicle gets the plain one.
            if (item.carro.Carro.equals("FKEPlanejado")){
                holder.tvHorarioLabel.setText("Estimativa de horário:");
            }else{
                holder.tvHorarioLabel.setText("Horário:");
            }
        }
        else {
            holder.tvTempo.setText("");
            holder.tvHorarioLabel.setText("Estimativa de horário:");

            holder.tvHorario.setText("-");
        }
        // holder.favorito mirrors the item's flag at bind time, because the star's click handler
        // toggles from the holder rather than from the item.
        if(item.isFavorito) {
            holder.btFavorito.setImageResource(R.drawable.ic_star_favorito);
            holder.favorito=true;
        } else {
            holder.btFavorito.setImageResource(R.drawable.ic_star);
            holder.favorito=false;
        }

        holder.btFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = context.getSharedPreferences("favoritos", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Returns null when the key has never been written, so an empty set is used
                // instead.
                Set<String> setFavoritos = preferences.getStringSet("arrayFavoritos", null);
                if(setFavoritos==null) {
                    setFavoritos = new HashSet<>();
                }
                // Change a copy: handed back the set it returned, SharedPreferences writes nothing.
                setFavoritos = new HashSet<>(setFavoritos);
                // The star image, the list item's flag and the stored set all change together,
                // keyed by item.linha.
                if(holder.favorito) {
                    holder.btFavorito.setImageResource(R.drawable.ic_star);
                    // Setting the flag on the list item keeps later binds and the sort below in
                    // step with the stored set.
                    lista_itens.get(position).isFavorito = false;
                    setFavoritos.remove(item.linha);
                } else {
                    holder.btFavorito.setImageResource(R.drawable.ic_star_favorito);
                    lista_itens.get(position).isFavorito = true;
                    setFavoritos.add(item.linha);
                }
                holder.favorito = !holder.favorito;
                editor.putStringSet("arrayFavoritos", setFavoritos);
                // commit writes synchronously, so the set is on disk before the list is re-sorted.
                editor.commit();
                // favourites first
                Collections.sort(lista_itens, new Comparator<Linha>() {
                    @Override
                    public int compare(Linha o1, Linha o2) {
                        return Boolean.compare(o2.isFavorito, o1.isFavorito);
                    }
                });
                // Sorting can move any row, so the whole list is rebound instead of a single item.
                AdapterParadas.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return lista_itens.size();
    }

    /**
     * Holds one row's views; the click listener on the whole row view opens the line's vehicle
     * screen.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tvLinha;
        public TextView tvDestino;
        public TextView tvSentido;
        public TextView tvHorario;
        public TextView tvTempo;
        public Boolean favorito = false;
        public ImageButton btFavorito;
        public TextView tvHorarioLabel;

        public ViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            tvDestino = itemView.findViewById(R.id.tvDestino);
            tvSentido = itemView.findViewById(R.id.tvSentido);
            tvHorario = itemView.findViewById(R.id.tvHorario);
            tvTempo = itemView.findViewById(R.id.tvTempo);
            tvLinha = itemView.findViewById(R.id.tvNumLinha);
            tvHorarioLabel = itemView.findViewById(R.id.tvHorarioLabel);
            btFavorito = itemView.findViewById(R.id.btFavorito);
        }

        @Override
        public void onClick(View v) {
            // Reads the position at click time, so the row opened matches the list's current order
            // after any re-sort.
            int position = getAdapterPosition();
            Linha linha = lista_itens.get(position);
            Intent i = new Intent(context, CarrosPorLinhaActivity.class);
            String txtDestino = "";
            // Same destination rule as onBindViewHolder, so the next screen's label matches the
            // row text.
            if(linha.linhaDescricao.equals(linha.itinerario) || linha.itinerario.equals(" - ")) {
                txtDestino = linha.linhaDescricao;
            } else {
                txtDestino = linha.linhaDescricao + " " + linha.itinerario;
            }
            String linhaNumero = linha.linha.substring(3, linha.linha.length());
            // A non-null linhaDuplicado switches sentido, linha, itinerario and parada to the
            // *Duplicado values, while the number, destination and direction labels still come
            // from the main fields.
            if(linha.linhaDuplicado != null) {
                i.putExtra("sentido", linha.sentidoDuplicado);
                i.putExtra("linha", linha.linhaDuplicado);
                i.putExtra("itinerario", linha.itinerarioDuplicado);
                i.putExtra("parada", linha.codigoDuplicado);
            } else {
                i.putExtra("sentido", linha.sentido);
                i.putExtra("linha", linha.linha);
                i.putExtra("itinerario", linha.itinerario);
                i.putExtra("parada", linha.codigo);
            }
            i.putExtra("latitudeParada", linha.latitude);
            i.putExtra("longitudeParada", linha.longitude);
            i.putExtra("txtlbNumLinha", linhaNumero);
            i.putExtra("txtlbDestino", txtDestino);
            i.putExtra("txtlbSentido", linha.descricaoSentido);


            context.startActivity(i);

        }
    }
    /**
     * Turns an ISO-style timestamp into "HH:mm" text, e.g. a time of 7:05 becomes "07:05"; any
     * parse failure, null input included, gives "-".
     */
    public String stringDateToHour(String inputDate){
        String formatedDate = "";
        // fractional seconds are ignored; "S" would read them as milliseconds and shift the time
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try{
            Date date = dateFormat.parse(inputDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // HOUR_OF_DAY gives a 24-hour value, so 19:30 stays "19:30" instead of "07:30".
            int hour  = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            // Zero padding keeps two digits each, so 9 hours and 5 minutes become "09:05".
            formatedDate = String.format("%02d",hour) + ":" + String.format("%02d",min);
        }
        catch(Exception e){
            // The same "-" the adapter shows when no vehicle is known, so an unreadable time looks
            // like a missing one.
            formatedDate = "-";
        }
        return formatedDate;
    }
}
