package milero.share.watcher;

import milero.share.friends.SimpleTextWatcher;

/**
 * SimpleTextWatcher under the name the location screen uses.
 */
public class TextWatcherAdapter extends SimpleTextWatcher {
}
