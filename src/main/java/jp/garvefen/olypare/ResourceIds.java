/*
 * Has only a private constructor, so it cannot be instantiated.
 */
package jp.garvefen.olypare;

public final class ResourceIds {
	private ResourceIds() {}
}
