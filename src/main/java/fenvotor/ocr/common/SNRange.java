package fenvotor.ocr.common;

class SNRange {

    private int low;
    private int high;

    /**
     * Bounds are kept as given; if low exceeds high, contains never returns true.
     */
    public SNRange(int low, int high) {

        this.low = low;
        this.high = high;
    }

    public boolean contains(int val) {

        // Inclusive at both ends: range 3 to 5 matches 3, 4 and 5.
        return val >= this.low && val <= this.high;
    }

    @Override
    public String toString() {
        return "SNRange{" +
                "low=" + low +
                ", high=" + high +
                '}';
    }
}
