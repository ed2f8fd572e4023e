package llc.chinesepod.android.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that keeps the request tag it was made with and hands it back with the
 * result. Every HTTP answer, successful or not, goes to onRequestSuccess; only a call that got no
 * answer (no network, timeout, unreadable body) goes to onRequestFail.
 */
public abstract class CustomCallback<T> implements Callback<T> {

    private final int tag;

    public CustomCallback(int tag) {
        this.tag = tag;
    }

    public abstract void onRequestSuccess(Response<T> response, int tag);

    public abstract void onRequestFail(Throwable t, int tag);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onRequestSuccess(response, tag);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onRequestFail(t, tag);
    }
}
