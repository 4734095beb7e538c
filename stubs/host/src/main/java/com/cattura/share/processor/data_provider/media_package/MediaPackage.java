// Stand-in for the capture agent: a media package's outputs.
package com.cattura.share.processor.data_provider.media_package;

import com.cattura.share.processor.data_provider.Element;

import java.io.File;
import java.util.Optional;

public interface MediaPackage {

    class Output {

        private final Element                   _element;
        private final File                      _file;

        public Output(Element element, File file) {
            _element = element;
            _file = file;
        }

        public Element                          getElement() {
            return _element;
        }

        public Optional<File>                   getFile() {
            return Optional.ofNullable(_file);
        }
    }
}
