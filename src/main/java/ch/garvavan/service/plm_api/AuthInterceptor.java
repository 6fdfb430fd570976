/*
 * OkHttp interceptor that adds the PixLiveSDK app ID, platform and license key headers to each
 * outgoing request before passing it down the chain. If building the new request throws, the
 * original request is sent without the headers.
 */
package ch.garvavan.service.plm_api;

import ch.garvavan.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request newRequest = null;
        try {
            // addHeader appends rather than replaces, so a request that already carries one of
            // these headers ends up with two values for it.
            newRequest = originalRequest.newBuilder()
                    .addHeader("PixLiveSDK-AppId", "YOUR_APP_ID")
                    .addHeader("PixLiveSDK-Platform", "Android")
                    .addHeader("PixLiveSDK-LicenseKey", "YOUR_LICENSE_KEY")
                    .build();
        } catch (Exception e) {
            Log.d("addHeader","Error");
            e.printStackTrace();
            return chain.proceed(originalRequest);
        }
        Log.d("AuthInterceptor", "added headers");
        return chain.proceed(newRequest);
    }
}
