package web;

/**
 * The type of ShellActivity.Companion, created once with the class; it holds no state.
 */
public final class ChmBook {
}
