package jp.co.dalvozo.mecl;

/**
 * Declared by the MeCL constructors (and MeCLWrapper's) for content whose version the engine does
 * not support. A checked exception of its own, so callers catch it apart from IOException and
 * InvalidKeyException.
 */
public class UnsupportedVersionException extends Exception {
}
