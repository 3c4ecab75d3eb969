/**
 * The helper plugin, made when settings flag index 3 is on. Nothing calls it yet.
 */
public final class Plugin {
}
