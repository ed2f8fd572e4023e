package llc.chinesepod.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import llc.chinesepod.android.R;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.ConnectivityDialogs;

/**
 * A single row that shows a message in place of a list, e.g. when a search finds nothing or a
 * lesson tab could not be loaded. code picks the action button: -1 a plain message with none, 2
 * "SUBSCRIBE" to the upgrade page as the other upgrade rows, 3 (a list that failed to load) the
 * connection test.
 */
public class ElementErrorAdapter extends RecyclerView.Adapter<ElementErrorAdapter.ErrorViewHolder> {

    private Context context;
    private String message;
    private int code;

    public ElementErrorAdapter(Context context, String message, int code) {
        this.context = context;
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    @Override
    public ErrorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.element_error_layout, parent, false);
        return new ErrorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ErrorViewHolder holder, int position) {
        holder.errorText.setText(message);
        holder.errorActionButton.setVisibility(code == 2 || code == 3 ? View.VISIBLE : View.GONE);
        if (code == 2) {
            holder.errorActionButton.setText("SUBSCRIBE");
            holder.errorActionButton.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.accessToken))));
        } else if (code == 3) {
            holder.errorActionButton.setText(R.string.conn_run_test);
            holder.errorActionButton.setOnClickListener(v -> ConnectivityDialogs.openConnectionTest(context, "list", null, null, null));
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class ErrorViewHolder extends RecyclerView.ViewHolder {
        TextView errorExclamation;
        TextView errorText;
        AppCompatButton errorActionButton;

        ErrorViewHolder(View itemView) {
            super(itemView);
            errorExclamation = itemView.findViewById(R.id.errorExclamation);
            errorText = itemView.findViewById(R.id.errorText);
            errorActionButton = itemView.findViewById(R.id.errorActionButton);
        }
    }
}
