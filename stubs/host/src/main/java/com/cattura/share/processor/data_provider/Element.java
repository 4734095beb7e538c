// Stand-in for the capture agent: an element of a media package.
package com.cattura.share.processor.data_provider;

public interface Element {
    String                                      getID();
}
