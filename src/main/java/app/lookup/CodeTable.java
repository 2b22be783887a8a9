/*
 * Holds a fixed table of twelve int codes, two of them -1, as a shared constant.
 */
package app.lookup;

/**
 * Declares no methods and serves only as a holder for the codes array.
 */
public interface CodeTable {

    /**
     * Fixed table of packed int code values.
     */
    public static final int codes[] = 
    {
        0x00010001,
       -1,
        0x00010002,
        0x00010003,
       -1,
        0x00010004,
        0x00010001,
        0x00010000,
        0x00010002,
        0x00010003,
        0x00010005,
        0x00010004,
    };
}
