/*
 * Runs a background scan that hashes the installed package file of each non-system app whose
 * package name or label appears as a source in the supplied entries. An app is reported when its
 * file hash equals one of the hashes listed for that source. The constructor only stores its
 * arguments. run reports progress through listener.onStatus after each user app, then passes the
 * ScanResult to listener.onResult, whether or not an exception occurred. Finally it clears running
 * on the shared ScanState under that object's lock and drops its context and state references.
 */
package app.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import codec.HexCodec;
import com.galtenex.yessafe.protect.ResultCallback;
import com.galtenex.yessafe.protect.model.HashInfo;
import com.galtenex.yessafe.protect.model.HashItem;
import com.galtenex.yessafe.protect.model.ScanResult;

/**
 * 此类继承自Java中的Thread类，用于开启一个使用摘要算法、按应用名称或包名扫描安装包哈希的线程。
 */
public final class AppNameScanThread extends Thread {

    // 扫描的状态
    public ScanState scanState;

    // 摘要算法
    public String digestAlgorithm;

    // 包含16进制哈希的条目列表
    public List<HashItem> entries;

    // 结果回调监听器
    public ResultCallback listener;

    // 上下文
    public Context context;

    /**
     * 构造函数。
     */
    public AppNameScanThread(Context context, ScanState state, String algorithm,
                             List<HashItem> items, ResultCallback callback) {
        this.context = context;
        this.digestAlgorithm = algorithm;
        this.entries = items;
        this.listener = callback;
        // run synchronizes on this state at the end, so it must not be null.
        this.scanState = state;
    }

    /**
     * @see Thread#run()
     */
    @Override
    public void run() {
        // The result and its item list are created before the try, so a failure still produces a
        // result for onResult.
        ScanResult result = new ScanResult();
        List<HashInfo> infos = new ArrayList<>();
        result.setItems(infos);
        try {
            // An unknown algorithm name throws NoSuchAlgorithmException, which the generic catch
            // turns into code -1.
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            String appLabel;
            PackageManager packageManager = context.getPackageManager();
            // GET_PERMISSIONS is requested so that requestedPermissions can fill each match's
            // children.
            List<PackageInfo> packages = packageManager.getInstalledPackages(
                    PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
            List<PackageInfo> userApps = new ArrayList<>();

            // 处理非系统应用程序
            for (PackageInfo pkg : packages) {
                // Only packages without the FLAG_SYSTEM bit are kept, and only they count toward
                // the progress total.
                if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    userApps.add(pkg);
            }

            // total is the number of user apps, so with 3 of them onStatus reports 1/3, 2/3 and
            // 3/3.
            for (int i = 0, total = userApps.size(); i < total; i++) {
                PackageInfo info = userApps.get(i);
                appLabel = packageManager.getApplicationLabel(info.applicationInfo).toString();
                String source = info.packageName;
                List<String> hashes = new ArrayList<>();
                for (HashItem item : entries) {
                    // An entry applies when its source equals either the package name or the
                    // label, so several entries can contribute hashes for one app.
                    if (source.equals(item.getSource()) || appLabel.equals(item.getSource())) {
                        hashes.add(item.getHash());
                    }
                }

                // 计算安装包文件的哈希
                if (!hashes.isEmpty() && info.applicationInfo != null &&
                        !TextUtils.isEmpty(info.applicationInfo.sourceDir)) {
                    // The package file is read only when at least one hash is listed for this app;
                    // apps without entries still count toward progress.
                    File apkFile = new File(info.applicationInfo.sourceDir);
                    apkFile.getParentFile();
                    FileInputStream in = new FileInputStream(apkFile);
                    int count;
                    // The file is digested in 100 KiB chunks, so the whole package never has to be
                    // held in memory.
                    byte[] buffer = new byte[100 * 1024]; // 100K
                    while ((count = in.read(buffer)) != -1) {
                        digest.update(buffer, 0, count);
                    }
                    in.close();
                    // digest() completes the hash and resets the digest. The equals check below is
                    // case-sensitive, so listed hashes must use the same letter case as
                    // HexCodec.encode.
                    String hash = HexCodec.encode(digest.digest());

                    // 与列表中的哈希比较
                    for (String listedHash : hashes) {
                        // The first equal hash adds one HashInfo, and the break keeps an app from
                        // being added twice.
                        if (listedHash.equals(hash)) {
                            // 只要一个匹配则更新扫描结果
                            HashInfo hashInfo = new HashInfo();
                            hashInfo.setHash(hash);
                            // path holds the app label and name holds the package name.
                            hashInfo.setPath(packageManager.getApplicationLabel(info.applicationInfo).toString());
                            hashInfo.setName(info.packageName);
                            hashInfo.setChildren(info.requestedPermissions != null ?
                                    Arrays.asList(info.requestedPermissions) : null);
                            infos.add(hashInfo);
                            break;
                        }
                    }
                }
                if (listener != null) listener.onStatus(i + 1, total);
                // Resetting after every app makes the next app start from an empty digest.
                digest.reset();
            }
            // Code 10001 is set only when at least one app matched; otherwise the code keeps the
            // ScanResult default.
            if (!infos.isEmpty()) {
                // 存在匹配的应用程序
                result.setCode(10001);
            }
        } catch (Exception e) {
            // 异常
            e.printStackTrace();
            // Any exception ends the loop for the remaining apps; matches already added stay in
            // the item list alongside code -1 and the message.
            result.setCode(-1);
            result.setMessage(e.getMessage());
        }
        // 回调扫描结果监听器
        if (listener != null) {
            // The callback runs on this scan thread, not on the thread that started it.
            listener.onResult(result);
        }
        // The flag is cleared under the state's lock so that threads reading it under the same
        // lock see the change.
        synchronized (scanState) {
            // 扫描完成，重置标志
            scanState.running = false;
        }
        // 释放资源
        scanState = null;
        context = null;
    }

}
