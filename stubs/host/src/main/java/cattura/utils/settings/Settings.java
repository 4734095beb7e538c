// Stand-in for the capture agent: string settings, in memory or kept in a JSON file.
package cattura.utils.settings;

import cattura.utils.parsing.JSON;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.TreeMap;

public interface Settings {

    Optional<String>                            getString(String key);

    void                                        set(String key, Object value);

    void                                        unset(String key);

    class Default implements Settings {

        private final File                      _file;
        private final TreeMap<String,String>    _values;

        public Default() {
            this(null);
        }

        /** Kept in the file when one is given; its saved values are read back. */
        public Default(File file) {
            _file = file;
            try {
                _values = file != null && file.exists()
                        ? JSON.Default.MAPPER.readValue(file, new TypeReference<TreeMap<String,String>>() {})
                        : new TreeMap<>();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public synchronized Optional<String>    getString(String key) {
            return Optional.ofNullable(_values.get(key));
        }

        @Override
        public synchronized void                set(String key, Object value) {
            _values.put(key, String.valueOf(value));
            save();
        }

        @Override
        public synchronized void                unset(String key) {
            _values.remove(key);
            save();
        }

        private void                            save() {
            if (_file == null)  return;
            try {
                JSON.Default.MAPPER.writerWithDefaultPrettyPrinter().writeValue(_file, _values);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}
