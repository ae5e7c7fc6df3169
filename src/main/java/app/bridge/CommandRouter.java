package app.bridge;

import java.util.regex.Pattern;

import app.webview.WebBridge;

import static app.bridge2.NativeBridge.decode;

/**
 * Lazily created singleton that sends matching command strings to one of five WebBridge methods.
 */
public class CommandRouter {
    private static CommandRouter instance;
    private WebBridge bridge;
    private Pattern commandPattern = Pattern.compile(decode(8287), Pattern.CASE_INSENSITIVE);

    private CommandRouter() {
    }

    public static CommandRouter getInstance() {
        if (instance == null) {
            synchronized (CommandRouter.class) {
                if (instance == null) {
                    instance = new CommandRouter();
                }
            }
        }
        return instance;
    }

    // Splits the command into an action and its arguments and forwards it to the bridge
    private void dispatch(String command, WebBridge webBridge) {
        this.bridge = webBridge;
        // Commands without the separator count as routed but do nothing. route still returns true.
        if (command.contains(decode(8288))) {
            String normalized = command.replace(decode(8289), decode(8290));
            // Only the first separator splits, so any later ones stay inside the argument.
            int separatorIndex = normalized.indexOf(decode(8288));
            String action = normalized.substring(0, separatorIndex);
            String argument = normalized.substring(separatorIndex + 1);
            // An argument equal to the replacement text is ignored, and so is an unknown action.
            if (argument != null && !decode(8290).equals(argument)) {
                if (decode(8291).equals(action)) {
                    webBridge.getValue(argument);
                } else if (decode(8292).equals(action)) {
                    webBridge.hasValue(argument);
                } else if (decode(8293).equals(action)) {
                    webBridge.removeValue(argument);
                } else if (decode(8294).equals(action)) {
                    webBridge.requestToken(argument);
                } else if (decode(8295).equals(action)) {
                    webBridge.handleTokenResponse(argument);
                }
            }
        }
    }

    public boolean route(String command, WebBridge webBridge) {
        // find() accepts a match anywhere in the command, ignoring case. Returning false leaves
        // the command to the caller.
        if (!this.commandPattern.matcher(command).find()) {
            return false;
        }
        dispatch(command, webBridge);
        return true;
    }
}
