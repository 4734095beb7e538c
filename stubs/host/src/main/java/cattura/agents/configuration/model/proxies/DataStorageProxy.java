// Stand-in for the capture agent: a plug-in's data store, kept as JSON in a file so entries survive a restart.
package cattura.agents.configuration.model.proxies;

import cattura.utils.parsing.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public final class DataStorageProxy {

    public static final class Store {

        private final File                      _file;
        private final ObjectNode                _entries;

        public Store(File file) {
            _file = file;
            try {
                _entries = file.exists()
                        ? (ObjectNode) JSON.Default.MAPPER.readTree(file)
                        : JSON.Default.MAPPER.createObjectNode();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        public synchronized Optional<Object>    get(String key) {
            return Optional.ofNullable(_entries.get(key));
        }

        public synchronized void                set(String key, Object value) {
            _entries.set(key, JSON.Default.MAPPER.valueToTree(value));
            save();
        }

        /** A pattern with '*' matches any run of characters there; without one it names a single key. */
        public synchronized <T> List<T>         select(String pattern, Class<T> type) {
            List<T> values = new ArrayList<>();
            for (Map.Entry<String,JsonNode> entry : matching(pattern)) {
                values.add(JSON.Default.MAPPER.convertValue(entry.getValue(), type));
            }
            return values;
        }

        public synchronized void                remove(String key) {
            _entries.remove(key);
            save();
        }

        public synchronized void                removeSelected(String pattern) {
            for (Map.Entry<String,JsonNode> entry : matching(pattern)) {
                _entries.remove(entry.getKey());
            }
            save();
        }

        private List<Map.Entry<String,JsonNode>> matching(String pattern) {
            Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
            List<Map.Entry<String,JsonNode>> matches = new ArrayList<>();
            for (Iterator<Map.Entry<String,JsonNode>> it = _entries.fields(); it.hasNext(); ) {
                Map.Entry<String,JsonNode> entry = it.next();
                if (regex.matcher(entry.getKey()).matches())  matches.add(entry);
            }
            return matches;
        }

        private void                            save() {
            try {
                JSON.Default.MAPPER.writerWithDefaultPrettyPrinter().writeValue(_file, _entries);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}
