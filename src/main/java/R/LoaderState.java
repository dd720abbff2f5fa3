/*
 * Holds a LoaderCore plus volatile metadata and loader fields, so writes are visible across
 * threads.
 */
package R;

import metadata.AudioAttributesHelper;
import registry.UriRegistry;

public final class LoaderState {
  public final LoaderCore store;

  public volatile AudioAttributesHelper metadata;

  public volatile UriRegistry loader;

  public LoaderState(LoaderCore store) {
    this.store = store;
  }
}
