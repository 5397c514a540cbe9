package nornemex.ocr.common;

import java.io.Serializable;

/**
 * A date read by the OCR (birth, issue, expiry), put into the result intent as an extra.
 * The empty date, where the server gave no full date, holds zeros.
 */
public class SNDate implements Serializable {
    private final int day;
    private final int month;
    private final int year;

    public SNDate() {
        this(0, 0, 0);
    }

    public SNDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }
}
