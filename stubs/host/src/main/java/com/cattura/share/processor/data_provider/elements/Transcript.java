// Stand-in for the capture agent: a transcript of monologues; Jackson writes and reads it.
package com.cattura.share.processor.data_provider.elements;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Transcript {

    private Metadata                            _metadata;
    private List<Monologue>                     _monologues;
    private List<Object>                        _errors;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Metadata {
        private int                             _numWords;
        private int                             _numErrs;
        private int                             _avgWordDurationMs;
    }
}
