/*
 * Stand-in for the runtime-protection library's activity marker type: MainActivity implements it
 * and nothing calls through it, so it is an empty interface.
 */
package app.bridge2;

public interface ActivityHooks {
}
