/*
 * Shows a list of predicted bus arrivals for a stop, one row per Carro, inside a RecyclerView.
 * onCreateViewHolder inflates a row layout and wraps it in a ViewHolder that caches the row's five
 * text views, and onBindViewHolder fills them from the Carro at that position. The adapter reads
 * the list it was given directly and never copies it, so the caller changes rows by mutating that
 * list and then notifying the adapter. stringDateToHour turns the arrival timestamp into the hour
 * and minute shown in each row.
 */
package velritor.android.crosswalk.carros;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.models.Carro;

public class AdapterCarros extends RecyclerView.Adapter<AdapterCarros.ViewHolder> {

    private List<Carro> lista_itens;
    private Context context;
    private String parada;

    ViewHolder vh;

    String hora = "";
    String data = "";

    /*Inicializa variável com construtor*/
    public AdapterCarros(Context context, List<Carro> lista_itens, String parada) {
        this.context = context;
        this.lista_itens = lista_itens;
        this.parada = parada;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewCarro = inflater.inflate(R.layout.item_lista_carros, parent, false);
        vh = new ViewHolder(viewCarro);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        Carro carro = this.lista_itens.get(position);

        String linha = carro.Linha.substring(0,3);
        if(carro.Carro.equals("FKEPlanejado"))
        {
            vh.tvCarroPlanejado.setText("Carro planejado");
            vh.tvEstimativaDeHorario.setText("Estimativa de horário: ");
        }else {
            String carroNum = carro.Carro.substring(3, carro.Carro.length());
            vh.tvCarroPlanejado.setText("Carro " + carroNum);
            vh.tvEstimativaDeHorario.setText("Horário: ");
        }

        vh.tvHorario2Carro.setText(stringDateToHour(carro.PrevisaoDeChegada));

        // Predictions under three minutes, including zero or negative values, show "Breve" instead
        // of a minute count; for example, 2 shows "Breve" and 3 shows "3 min".
        if(carro.Minutos >= 3) {
            vh.tvTempoCarro2.setText(carro.Minutos + " min");
        }else{
            vh.tvTempoCarro2.setText("Breve");
        }

        vh.tvEmpresa.setText("Empresa: " + carro.empresaDescricao);
    }

    @Override
    public int getItemCount() {
        return this.lista_itens.size();
    }

    /**
     * Parses the timestamp in the device's default locale and time zone and keeps only the hour
     * and minute, zero-padded. For example, a value whose time part is 7:05:30 gives "07:05". Any
     * parse failure, including a null input, returns "-" so the row still shows something.
     */
    public String stringDateToHour(String strDate) {
        // fractional seconds are ignored; "S" would read them as milliseconds and shift the time
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        try {
            // parse(String) does not need to consume the whole text, so anything after the
            // seconds, such as a fraction or an offset, is left unread.
            Date date = formatter.parse(strDate);
            //SENDO: APENAS HORA
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int hor = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);

            return String.format("%02d", hor) + ":" + String.format("%02d", min);
        }catch(Exception e){
            return "-";
        }

    }


    /*A classe ViewHolder, que extende a RecyclerView.ViewHolder, que vai buscar as referencias do layout
     * do item, que sera responsavel por mostrar os dados.*/
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvEmpresa;
        public TextView tvCarroPlanejado;
        public TextView tvEstimativaDeHorario;
        public TextView tvHorario2Carro;
        public TextView tvTempoCarro2;

        public ViewHolder(View view) {
            super(view);
            this.tvEmpresa = view.findViewById(R.id.tvEmpresa);
            this.tvCarroPlanejado = view.findViewById(R.id.tvCarroPlanejado);
            this.tvEstimativaDeHorario = view.findViewById(R.id.tvEstimativaDeHorario);
            this.tvHorario2Carro = view.findViewById(R.id.tvHorario2Carro);
            this.tvTempoCarro2 = view.findViewById(R.id.tvTempoCarro2);
        }
    }
}
