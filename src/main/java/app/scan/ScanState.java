package app.scan;

/**
 * 此类用于程序签名扫描的状态。
 */
public final class ScanState {
    /**
     * 是否正在扫描
     */
    public boolean running = false;

    /**
     * 共享的状态对象。
     */
    public static ScanState instance;

}
