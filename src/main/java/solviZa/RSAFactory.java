package solviZa;

public class RSAFactory {

    /**
     * Each call builds a new RSA, so every SolviZa holds its own instance.
     */
    public static AbstractRSA getRSA() {
        return new RSA();
    }
}
