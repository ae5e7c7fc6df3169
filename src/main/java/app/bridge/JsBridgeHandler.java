package app.bridge;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.keystore.KeyStoreCipher;
import app.keystore.PrefStore;

import static app.bridge2.NativeBridge.decode;

/**
 * Serves the page's storage and token calls. Every result goes back to JavaScript through a URL
 * loaded in the WebView.
 */
public class JsBridgeHandler {
    private Context context;
    private KeyStoreCipher keyStoreCipher;
    private PrefStore prefStore;
    private WebView webView;

    public JsBridgeHandler(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        this.prefStore = new PrefStore(context);
        this.keyStoreCipher = new KeyStoreCipher(context, this.prefStore);
    }

    // Returns the stored device id, creating and storing it on first use
    private String getDeviceId() {
        String key = decode(8092);
        String deviceId = this.prefStore.getStringByKey(key);
        // Created once and persisted, so device-id hashes stay stable across calls and restarts.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceId.create(this.context);
            this.prefStore.putStringChecked(key, deviceId);
        }
        return deviceId;
    }

    private String randomString(int length) {
        Random random = new SecureRandom();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(62) yields indexes 0–61, so the alphabet must hold at least 62 characters.
            stringBuffer.append(decode(8093).charAt(random.nextInt(62)));
        }
        return stringBuffer.toString();
    }

    private void invokeCallback(String callback, String value) {
        // The callback name and value are inserted into the URL as given, with no escaping. When
        // there is no WebView, the result is dropped.
        String url = new StringBuilder(decode(8094)).append(callback).append(decode(8095)).append(value).append(decode(8096)).toString();
        if (this.webView != null) {
            this.webView.loadUrl(url);
        }
    }

    /**
     * String.split treats both separators as regular expressions. Entries that do not split into
     * exactly two parts are skipped, so empty values are dropped. A repeated key keeps its last
     * value.
     */
    private Map<String, String> parseParams(String params) {
        String keyValueSeparator = decode(8098);
        String entrySeparator = decode(8097);
        Map<String, String> map = new HashMap<>();
        if (params.contains(entrySeparator)) {
            String[] entries = params.split(entrySeparator);
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].contains(keyValueSeparator)) {
                    String[] pair = entries[i].split(keyValueSeparator);
                    if (pair.length == 2) {
                        map.put(pair[0], pair[1]);
                    }
                }
            }
        } else if (params.contains(keyValueSeparator)) {
            String[] pair = params.split(keyValueSeparator);
            if (pair.length == 2) {
                map.put(pair[0], pair[1]);
            }
        }
        return map;
    }

    private boolean isValidDate(String value) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(decode(8099));
        try {
            simpleDateFormat.setLenient(false);
            // parse(String) ignores text after a valid leading date. Non-lenient mode rejects
            // out-of-range fields.
            simpleDateFormat.parse(value);
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void handleGet(String params) {
        Map<String, String> map = parseParams(params);
        String name = map.get(decode(8100));
        String callback = map.get(decode(8101));
        // If the name is absent, the lookup key ends in the literal text "null".
        String value = this.prefStore.getStringByKey(decode(8122) + name);
        if (TextUtils.isEmpty(value)) {
            value = decode(8103);
        }
        invokeCallback(callback, value);
    }

    public void handleHas(String params) {
        Map<String, String> map = parseParams(params);
        String name = map.get(decode(8104));
        invokeCallback(map.get(decode(8105)), TextUtils.isEmpty(this.prefStore.getStringByKey(decode(8122) + name)) ? decode(8107) : decode(8108));
    }

    public void handleRemove(String params) {
        Map<String, String> map = parseParams(params);
        String name = map.get(decode(8109));
        // removeKey reports success whether or not the key existed.
        invokeCallback(map.get(decode(8110)), this.prefStore.removeKey(decode(8122) + name) ? decode(8112) : decode(8113));
    }

    // Either stores a value, or checks a stored value against the given date and issues an encrypted token
    public void handleToken(String params) {
        Map<String, String> map = parseParams(params);
        String action = map.get(decode(8114));
        String id = map.get(decode(8115));
        String value = map.get(decode(8116));
        String date = map.get(decode(8117));
        String callback = map.get(decode(8118));
        String result = decode(8120);
        String saveAction = decode(8119);
        String invalidResult = decode(8121);
        String keyPrefix = decode(8122);
        if (saveAction.equals(action)) {
            result = this.prefStore.putStringChecked(keyPrefix + id, value) ? decode(8123) : decode(8124);
        } else if (decode(8125).equals(action)) {
            String stored = this.prefStore.getStringByKey(keyPrefix + id);
            if (TextUtils.isEmpty(stored)) {
                result = decode(8126);
            } else if (stored.length() <= 15 || !stored.startsWith(decode(8127))) {
                result = invalidResult;
            } else {
                String separator = decode(8128);
                if (stored.indexOf(separator) >= 15) {
                    String storedDate = stored.substring(3, 15);
                    int separatorIndex = stored.indexOf(separator);
                    String prefix = stored.substring(15, separatorIndex);
                    String secret = stored.substring(separatorIndex + 1);
                    // Dates are compared as numbers, which matches time order only if the format
                    // puts larger units first.
                    if (!isValidDate(storedDate) || !isValidDate(date) || Long.parseLong(storedDate) < Long.parseLong(date)) {
                        result = invalidResult;
                    } else {
                        // Only a value encrypted under the hash of this stored secret decrypts.
                        String decrypted = AesCrypto.decrypt(value, HashUtil.hash(secret));
                        // A value that the secret's key cannot decrypt, or without a date and the separator, is invalid.
                        if (decrypted == null || decrypted.indexOf(separator) < 12) {
                            invokeCallback(callback, invalidResult);
                            return;
                        }
                        // Decrypted layout: a 12-character date, the payload up to the first
                        // separator, then the key used for the reply.
                        String valueDate = decrypted.substring(0, 12);
                        int valueSeparatorIndex = decrypted.indexOf(separator);
                        String payload = decrypted.substring(12, valueSeparatorIndex);
                        String valueKey = decrypted.substring(valueSeparatorIndex + 1);
                        // A value dated before the supplied date leaves result at its default.
                        if (isValidDate(valueDate) && isValidDate(date) && Long.parseLong(valueDate) >= Long.parseLong(date)) {
                            // The current time plus 116 random characters makes every issued token
                            // different, even for identical inputs.
                            String nonce = new SimpleDateFormat(decode(8129)).format(new Date()) + randomString(116);
                            String deviceHash = HashUtil.hash(getDeviceId());
                            String token = HashUtil.hash(deviceHash + nonce + secret);
                            // handleTokenResponse splits this record on the separator and needs
                            // exactly five parts: prefix, payload, value key, token and secret.
                            String record = prefix + separator + payload + ',' + valueKey + ',' + token + ',' + secret;
                            String encryptedRecord = this.keyStoreCipher.encrypt(record);
                            if (this.prefStore.putStringChecked(decode(8130) + id, encryptedRecord)) {
                                String signature = HashUtil.hash(payload + deviceHash + token);
                                String encryptedToken = AesCrypto.encrypt(valueDate + signature, HashUtil.hash(valueKey));
                                // The stored value is removed only after the record is written, so
                                // each value is redeemed once and a failed write leaves it for a
                                // retry.
                                this.prefStore.removeKey(keyPrefix + id);
                                result = prefix + separator + encryptedToken;
                            } else {
                                result = decode(8131);
                            }
                        }
                    }
                } else {
                    result = invalidResult;
                }
            }
        } else {
            result = decode(8132);
        }
        invokeCallback(callback, result);
    }

    public void handleTokenResponse(String params) {
        Map<String, String> map = parseParams(params);
        String name = map.get(decode(8133));
        String data = map.get(decode(8134));
        String callback = map.get(decode(8135));
        String stored = this.prefStore.getStringByKey(decode(8130) + name);
        String result;
        if (TextUtils.isEmpty(stored)) {
            result = decode(8137);
        } else {
            // A failed decrypt yields KeyStoreCipher's fallback string, which then goes through
            // the five-part check.
            String decrypted = this.keyStoreCipher.decrypt(stored);
            String separator = decode(8128);
            String[] parts = decrypted.split(separator);
            if (parts.length == 5) {
                String prefix = parts[0];
                String payload = parts[1];
                String valueKey = parts[2];
                // Rebuilds the signature handleToken made from payload, device hash and token
                // (parts[3]), so it matches only on the issuing device.
                String signature = HashUtil.hash(payload + HashUtil.hash(getDeviceId()) + parts[3]);
                result = prefix + separator + AesCrypto.encrypt(signature + separator + data, HashUtil.hash(signature + valueKey));
            } else {
                result = decode(8139);
            }
        }
        invokeCallback(callback, result);
    }
}
