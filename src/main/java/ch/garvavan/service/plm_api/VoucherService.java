/*
 * Retrofit interface for the voucher API: fetches one voucher by its public ID from the
 * voucher/{publicID} path and maps the body to a VoucherDto.
 */
package ch.garvavan.service.plm_api;

import ch.garvavan.model.VoucherDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface VoucherService {

	@GET("voucher/{publicID}")
	Call<VoucherDto> getVoucher(@Path("publicID") String publicID);

}
