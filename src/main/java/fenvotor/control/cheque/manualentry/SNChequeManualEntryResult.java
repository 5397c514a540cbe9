/*
 * Carries the four strings of a manually entered cheque (cheque, bank, branch and account numbers)
 * and lets Android pass it between components as a Parcelable. Instances are filled through
 * setters after the empty constructor, or rebuilt from a Parcel through CREATOR. equals and
 * hashCode compare all four fields, and two nulls in the same field count as equal.
 */
package fenvotor.control.cheque.manualentry;

import android.os.Parcel;
import android.os.Parcelable;

public class SNChequeManualEntryResult implements Parcelable {
    private String chequeNumber;
    private String bankNumber;
    private String branchNumber;
    private String accountNumber;

    public SNChequeManualEntryResult() {

    }

    /**
     * Reads in the same order that writeToParcel writes, so reordering either side would swap
     * values between fields.
     */
    protected SNChequeManualEntryResult(Parcel in) {
        chequeNumber = in.readString();
        bankNumber = in.readString();
        branchNumber = in.readString();
        accountNumber = in.readString();
    }

    /**
     * Android uses this to rebuild single instances and arrays when unparcelling.
     */
    public static final Creator<SNChequeManualEntryResult> CREATOR = new Creator<SNChequeManualEntryResult>() {
        @Override
        public SNChequeManualEntryResult createFromParcel(Parcel in) {
            return new SNChequeManualEntryResult(in);
        }

        @Override
        public SNChequeManualEntryResult[] newArray(int size) {
            return new SNChequeManualEntryResult[size];
        }
    };

    public String getChequeNumber() {
        return chequeNumber;
    }

    public void setChequeNumber(String chequeNumber) {
        this.chequeNumber = chequeNumber;
    }

    public String getBankNumber() {
        return bankNumber;
    }

    public void setBankNumber(String bankNumber) {
        this.bankNumber = bankNumber;
    }

    public String getBranchNumber() {
        return branchNumber;
    }

    public void setBranchNumber(String branchNumber) {
        this.branchNumber = branchNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, so unset fields come back as null after the round trip.
        dest.writeString(chequeNumber);
        dest.writeString(bankNumber);
        dest.writeString(branchNumber);
        dest.writeString(accountNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SNChequeManualEntryResult result = (SNChequeManualEntryResult) o;

        // Each field check is null-safe: a null field matches only another null in the same field.
        if (chequeNumber != null ? !chequeNumber.equals(result.chequeNumber) : result.chequeNumber != null)
            return false;
        if (bankNumber != null ? !bankNumber.equals(result.bankNumber) : result.bankNumber != null)
            return false;
        if (branchNumber != null ? !branchNumber.equals(result.branchNumber) : result.branchNumber != null)
            return false;
        return accountNumber != null ? accountNumber.equals(result.accountNumber) : result.accountNumber == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the factor 31 so that equal objects hash equally. With only
        // chequeNumber "1" (hash 49) the result is 49 × 31³ = 1,459,759, and with all fields null
        // it is 0.
        int result = chequeNumber != null ? chequeNumber.hashCode() : 0;
        result = 31 * result + (bankNumber != null ? bankNumber.hashCode() : 0);
        result = 31 * result + (branchNumber != null ? branchNumber.hashCode() : 0);
        result = 31 * result + (accountNumber != null ? accountNumber.hashCode() : 0);
        return result;
    }
}
