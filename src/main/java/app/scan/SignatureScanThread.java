/*
 * Runs a background scan that digests the first signing certificate of each non-system installed
 * app. An app is reported when that hash equals a listed hash, ignoring case, or when its package
 * name equals an entry's source. Like the package-file scan, run reports progress through onStatus
 * after each user app and delivers one ScanResult to onResult when a listener is set. It then
 * clears running on the shared ScanState under its lock and drops its references.
 */
package app.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import codec.HexCodec;
import com.galtenex.yessafe.protect.ResultCallback;
import com.galtenex.yessafe.protect.model.HashInfo;
import com.galtenex.yessafe.protect.model.HashItem;
import com.galtenex.yessafe.protect.model.ScanResult;

/**
 * 此类继承自Java中的Thread类，用于开启一个使用摘要算法的程序签名扫描线程。
 */
public final class SignatureScanThread extends Thread {

    // 摘要算法
    public String digestAlgorithm;

    // 包含16进制哈希的程序签名列表
    public List<HashItem> entries;

    // 结果回调监听器
    public ResultCallback listener;

    // 扫描的状态
    public ScanState scanState;

    // 上下文
    public Context context;

    /**
     * 构造函数。
     */
    public SignatureScanThread(Context context, ScanState state, String algorithm, List<HashItem> items, ResultCallback callback) {
        this.context = context;
        this.digestAlgorithm = algorithm;
        this.entries = items;
        this.listener = callback;
        this.scanState = state;
    }

    /**
     * @see Thread#run()
     */
    @Override
    public void run() {
        ScanResult result = new ScanResult();
        List<HashInfo> infos = new ArrayList<>();
        result.setItems(infos);
        try {
            // An unknown algorithm name ends the scan with code -1 and an empty item list.
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(
                    PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
            List<PackageInfo> userApps = new ArrayList<>();
            // 处理非系统应用程序
            for (PackageInfo pkg : packages) {
                // System apps are skipped and are not counted in the progress total.
                if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    userApps.add(pkg);
            }

            for (int i = 0, total = userApps.size(); i < total; i++) {
                PackageInfo info = userApps.get(i);
                // Only the first entry of the signatures array is hashed; the array is filled
                // because GET_SIGNATURES was requested.
                byte[] sig = info.signatures[0].toByteArray();
                // digest(byte[]) updates and completes in one call, which also resets the digest.
                String signHash = HexCodec.encode(digest.digest(sig));
                String source = info.packageName;
                for (HashItem item : entries) {
                    String itemHash = item.getHash();
                    // Lowercasing both sides makes the comparison ignore case, so a listed "AB12"
                    // matches a computed "ab12".
                    itemHash = itemHash.toLowerCase();
                    String lowerSignHash = signHash.toLowerCase();
                    // 签名匹配或者包名相同则添加
                    if (itemHash.equals(lowerSignHash) || source.equals(item.getSource())) {
                        HashInfo hashInfo = new HashInfo();
                        hashInfo.setHash(signHash);
                        hashInfo.setPath(packageManager.getApplicationLabel(info.applicationInfo).toString());
                        hashInfo.setName(info.packageName);
                        hashInfo.setChildren(info.requestedPermissions != null ?
                                Arrays.asList(info.requestedPermissions) : null);
                        infos.add(hashInfo);
                        // The first matching entry adds one HashInfo per app; the remaining
                        // entries are not checked.
                        break;
                    }
                }
                if (listener != null) listener.onStatus(i + 1, total);
                digest.reset();
            }
            // Code 10001 is set only when at least one app matched.
            if (!infos.isEmpty()) {
                // 程序签名命中
                result.setCode(10001);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // On this failure nothing has been scanned, because getInstance is the first call in
            // the try.
            result.setCode(-1);
            result.setMessage(e.getMessage());
        }
        // 回调扫描结果监听器
        if (listener != null) {
            listener.onResult(result);
        }
        // The flag is cleared under the state's lock so that readers holding the same lock see it.
        synchronized (scanState) {
            // 扫描完成，重置标志
            scanState.running = false;
        }

        // 释放资源
        scanState = null;
        context = null;
    }

}
