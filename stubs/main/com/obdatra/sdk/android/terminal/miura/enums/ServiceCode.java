/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.enums;

/** The three-digit service code of a magnetic stripe track 2 (ISO/IEC 7813). */
public class ServiceCode {
    public enum ServiceCodeFirstDigit {
        InternationalInterchange_OK('1'),
        InternationalInterchange_UseIC('2'),
        NationalInterchangeOnly_OK('5'),
        NationalInterchangeOnly_UseIC('6'),
        NoInterchange('7'),
        Test('9'),
        Unknown(' ');

        final char digit;

        ServiceCodeFirstDigit(char digit) { this.digit = digit; }
    }

    public enum ServiceCodeThirdDigit {
        NoRestrictions_PINRequired('0'),
        NoRestrictions('1'),
        GoodsAndServicesOnly_NoCash('2'),
        ATMOnly_PINRequired('3'),
        CashOnly('4'),
        GoodsAndServicesOnly_NoCash_PINRequired('5'),
        NoRestrictions_PINOptional('6'),
        GoodsAndServicesOnly_NoCash_PINOptional('7'),
        Unknown(' ');

        final char digit;

        ServiceCodeThirdDigit(char digit) { this.digit = digit; }
    }

    private final ServiceCodeFirstDigit firstDigit;
    private final ServiceCodeThirdDigit thirdDigit;

    public ServiceCode(String digits) {
        ServiceCodeFirstDigit first = ServiceCodeFirstDigit.Unknown;
        for (ServiceCodeFirstDigit d : ServiceCodeFirstDigit.values()) if (d.digit == digits.charAt(0)) first = d;
        ServiceCodeThirdDigit third = ServiceCodeThirdDigit.Unknown;
        for (ServiceCodeThirdDigit d : ServiceCodeThirdDigit.values()) if (d.digit == digits.charAt(2)) third = d;
        this.firstDigit = first;
        this.thirdDigit = third;
    }

    public ServiceCodeFirstDigit getFirstDigit() { return firstDigit; }

    public ServiceCodeThirdDigit getThirdDigit() { return thirdDigit; }
}
