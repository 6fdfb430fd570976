/*
 * Checks against the test server that the voucher endpoint answers a bare request with 401 and the
 * same request with 200 once AuthInterceptor has rewritten it, then that the service built by
 * ServiceBuilder gets a parsed voucher for a known id and a 404 for an unknown one.
 */
package ch.garvavan.service;

import static org.junit.Assert.assertEquals;

import ch.garvavan.AppTestSupport;
import ch.garvavan.model.VoucherDto;
import ch.garvavan.service.plm_api.AuthInterceptor;
import ch.garvavan.service.plm_api.ServiceBuilder;
import ch.garvavan.service.plm_api.VoucherService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class AuthInterceptorTest extends AppTestSupport {

    @Test
    public void voucherApiNeedsTheThreeHeadersTheInterceptorAdds() throws Exception {
        // server.url() is joined to the path with no slash added, and this one Request object is
        // sent by both clients.
        Request request = new Request.Builder().url(server.url() + "voucher/ctx_park").build();
        // A client with no interceptors sends the request unchanged; try-with-resources closes
        // each response body.
        try (Response plain = new OkHttpClient().newCall(request).execute()) {
            assertEquals(401, plain.code());
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor()).build();
        try (Response signed = client.newCall(request).execute()) {
            assertEquals(200, signed.code());
            // signed.request() is the request as the interceptor rewrote it, so the header it
            // added can be read there.
            assertEquals("Android", signed.request().header("PixLiveSDK-Platform"));
        }
        // No client is passed in, so ServiceBuilder sets up its own access to the server; an
        // unknown id comes back as a 404 response rather than an exception.
        VoucherService api = ServiceBuilder.buildService(VoucherService.class);
        VoucherDto voucher = api.getVoucher("ctx_park").execute().body();
        assertEquals("Glace gratis", voucher.getName());
        assertEquals(404, api.getVoucher("unknown").execute().code());
    }
}
