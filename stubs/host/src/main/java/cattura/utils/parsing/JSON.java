// Stand-in for the capture agent: JSON through Jackson (with Java time types).
package cattura.utils.parsing;

import cattura.utils.Result;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public interface JSON {

    Result<String>                              stringify(Object obj);

    <T> Result<T>                               parse(String str, Class<T> type);

    final class Default implements JSON {

        public static final ObjectMapper        MAPPER = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

        @Override
        public Result<String>                   stringify(Object obj) {
            try {
                return Result.of(MAPPER.writeValueAsString(obj));
            } catch (Exception ex) {
                return Result.error(ex);
            }
        }

        @Override
        public <T> Result<T>                    parse(String str, Class<T> type) {
            try {
                return Result.of(MAPPER.readValue(str, type));
            } catch (Exception ex) {
                return Result.error(ex);
            }
        }
    }
}
