/*
 * Builds a Retrofit client on ApiConfig.wistiaApiUrl and runs JsonArray calls asynchronously. It
 * hands results to a BaseFragment or a BaseActivity through their onWResponse and onWFailure
 * methods, together with the caller's tag. getVideoAPI creates a fresh Gson, OkHttp client and
 * Retrofit instance on every call. The two call overloads share the fragment, activity and call
 * fields. Each callback reaches the target passed in and also whichever other kind of target an
 * earlier call stored, because neither field is ever cleared.
 */
package llc.chinesepod.android.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.concurrent.TimeUnit;

import llc.chinesepod.android.activities.BaseActivity;
import llc.chinesepod.android.fragments.BaseFragment;
import llc.chinesepod.android.utils.ApiConfig;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class WistaAPIController {

    private BaseFragment fragment;
    private BaseActivity activity;
    private Call<JsonArray> call;

    public WistaAPI getVideoAPI() {

        // Lenient mode lets Gson accept JSON that strict parsing rejects, such as unquoted names.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // callTimeout caps the whole call, connecting and reading included, at 20 seconds, even
        // though read and write alone may each take up to 30.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .callTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // The RxJava2 adapter lets WistaAPI methods return Rx types as well as plain Call objects.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConfig.wistiaApiUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();

        WistaAPI wApi = retrofit.create(WistaAPI.class);

        return wApi;
    }

    public void call(final BaseFragment fragment, Call<JsonArray> call, final int apiTag) {
        this.call = call;
        // Inside this callback, fragment and call are this method's parameters while activity is
        // the field, so an activity stored by the other overload also gets the result.
        this.call.enqueue(new CustomCallback<JsonArray>(apiTag) {
            @Override
            public void onRequestSuccess(Response<JsonArray> response, int responseTag) {
                if(fragment != null)
                    fragment.onWResponse(call, response, apiTag);

                if(activity != null)
                    activity.onWResponse(call, response, apiTag);
            }

            @Override
            public void onRequestFail(Throwable throwable, int apiTag) {
                if(fragment != null)
                    fragment.onWFailure(call, throwable, apiTag);

                if(activity != null)
                    activity.onWFailure(call, throwable, apiTag);
            }
        });

        // Stored only after enqueue; callbacks from the activity overload read this field later.
        this.fragment = fragment;
    }

    public void call(final BaseActivity activity, Call<JsonArray> call, final int apiTag) {
        this.call = call;
        // Mirror of the fragment overload: activity is the parameter here and fragment is the
        // shared field.
        this.call.enqueue(new CustomCallback<JsonArray>(apiTag) {
            @Override
            public void onRequestSuccess(Response<JsonArray> response, int responseTag) {
                if(fragment != null)
                    fragment.onWResponse(call, response, apiTag);

                if(activity != null)
                    activity.onWResponse(call, response, apiTag);
            }

            @Override
            public void onRequestFail(Throwable throwable, int apiTag) {
                if(fragment != null)
                    fragment.onWFailure(call, throwable, apiTag);

                if(activity != null)
                    activity.onWFailure(call, throwable, apiTag);
            }
        });

        // Stored after enqueue, so fragment-overload callbacks that finish afterwards also reach
        // this activity.
        this.activity = activity;
    }
}
