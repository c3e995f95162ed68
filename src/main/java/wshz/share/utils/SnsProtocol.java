package wshz.share.utils;

/**
 * Message codes and keys shared by the share helpers and the screens that drive them.
 */
public interface SnsProtocol {
}
