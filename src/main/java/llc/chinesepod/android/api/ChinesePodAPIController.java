/*
 * Builds the Retrofit interface for the ChinesePod API and runs its calls asynchronously, sending
 * each outcome to a fragment, an activity or both. getCP wires Gson, an OkHttp client with
 * logging, a header interceptor, a token authenticator and 60-second timeouts. Each call overload
 * enqueues a Call in a CustomCallback that carries an int tag and forwards the call, the response
 * or error, and the tag to its receivers. The last call, fragment and activity are kept in fields,
 * so one instance used through both overloads reports to both receivers.
 */
package llc.chinesepod.android.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import llc.chinesepod.android.activities.BaseActivity;
import llc.chinesepod.android.fragments.BaseFragment;
import llc.chinesepod.android.utils.ApiConfig;
import llc.chinesepod.android.utils.PromptScheduler;
import llc.chinesepod.android.utils.TokenAuthenticator;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChinesePodAPIController<T> {

    private Call<T> call;
    private BaseActivity activity;
    private BaseFragment fragment;

    public void call(final BaseFragment fragment, final Call<T> call, int tag) {
        this.call = call;
        call.enqueue(new CustomCallback<T>(tag) {
            @Override
            public void onRequestFail(Throwable t, int tag) {
                // fragment here is the parameter, while activity is the field set only by the
                // activity overload, so an activity registered earlier on this instance is
                // notified too.
                if (fragment != null) {
	                fragment.onApiError(call, t, tag);
                }
	            if (activity != null) {
		            activity.onApiError(call, t, tag);
	            }
            }

            @Override
            public void onRequestSuccess(Response<T> response, int tag) {
                if (fragment != null) {
	                fragment.onApiResponse(call, response, tag);
                }
	            if (activity != null) {
		            activity.onApiResponse(call, response, tag);
	            }
	        }
        });
        // The field is set after enqueue and is read by the callbacks of later activity-overload
        // calls on this instance.
        this.fragment = fragment;
    }

    public void call(final BaseActivity activity, final Call<T> call, int tag) {
        this.call = call;
        call.enqueue(new CustomCallback<T>(tag) {
            @Override
            public void onRequestFail(Throwable t, int tag) {
                // Mirror of the fragment overload: activity is the parameter and fragment is the
                // field set by the other overload.
                if (fragment != null) {
	                fragment.onApiError(call, t, tag);
                }
	            if (activity != null) {
		            activity.onApiError(call, t, tag);
	            }
            }

            @Override
            public void onRequestSuccess(Response<T> response, int tag) {
                if (fragment != null) {
	                fragment.onApiResponse(call, response, tag);
                }
	            if (activity != null) {
		            activity.onApiResponse(call, response, tag);
	            }
            }
        });
        this.activity = activity;
    }

    public ChinesePodAPI getCP() {
        Gson gson = new GsonBuilder().setLenient()
                .create();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        Interceptor headerDateFormatINterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder()
                        .header("originator", "Android-3.0.44")
                        .header("User-Agent", "ChinesePod/3.0.44 (Android)")
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + ApiConfig.pendingToken)
                        .method(original.method(), original.body());
                Request request = requestBuilder.build();

                okhttp3.Response response = chain.proceed(request);

                // peekBody reads at most 4 KB without consuming the body, so the caller can still
                // read the 403 response in full.
                if (response.code() == 403) {
                    try {
                        final String string = response.peekBody(4 * 1024).string();
                        // A 403 whose body mentions GUEST_LOGIN_REQUIRED triggers the follow-up
                        // prompt; the response is returned unchanged either way.
                        if (string.contains("GUEST_LOGIN_REQUIRED")) {
                            PromptScheduler.triggerFollowUp();
                        }
                    }catch(Exception e)
                    {
                        // Just a safeguard check
                    }
                }
                return response;

            }
        };

        // Logging is added before the header interceptor, so it sees each request before those
        // headers are set. The authenticator is asked for new credentials when a response returns
        // 401. The connection specs allow both TLS and cleartext connections.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(headerDateFormatINterceptor)
                .authenticator(TokenAuthenticator.getInstance())
                .callTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)).build();

        // Each getCP call builds a new Gson, OkHttpClient and Retrofit, so only callers that reuse
        // the returned ChinesePodAPI share one client. The RxJava2 adapter lets API methods return
        // Rx types as well as Call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConfig.apiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
        return retrofit.create(ChinesePodAPI.class);
    }
}
