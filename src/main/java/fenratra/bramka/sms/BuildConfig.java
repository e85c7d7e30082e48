package fenratra.bramka.sms;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
