package kd.bos.metadata.devportal;

/** Stand-in for the host platform's environment type: whether it is a production environment, from the seed's "productEnv". */
public class EnvTypeHelper {

    private static boolean productEnv;

    /** Stand-in only: sets the environment type. */
    public static void setProductEnv(boolean product) {
        productEnv = product;
    }

    public static boolean isProductEnv() {
        return productEnv;
    }
}
