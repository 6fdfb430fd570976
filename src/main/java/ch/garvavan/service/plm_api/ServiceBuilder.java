package ch.garvavan.service.plm_api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the voucher API's services. The system property "voucher.api.url" points them at another
 * server.
 */
public class ServiceBuilder {

    private static final String API_URL = "https://armanager.ixtanix.com/api/";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new AuthInterceptor())
            .build();

    public static <S> S buildService(Class<S> serviceType) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("voucher.api.url", API_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks run on the main thread, as the screens that show their results need
                .callbackExecutor(mainThread::post)
                .build();
        return retrofit.create(serviceType);
    }
}
