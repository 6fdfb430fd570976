/*
 * Lists the two kinds of voucher: a plain voucher and a lottery entry.
 */
package ch.garvavan.model;

public enum VoucherType {
    VOUCHER,
    LOTTERY
}
