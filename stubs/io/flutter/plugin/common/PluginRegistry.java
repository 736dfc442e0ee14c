// Stand-in for Flutter's embedding: not Flutter's code, written from how this app calls it.
package io.flutter.plugin.common;

/** What plugins register with; this app registers none. */
public interface PluginRegistry {
}
