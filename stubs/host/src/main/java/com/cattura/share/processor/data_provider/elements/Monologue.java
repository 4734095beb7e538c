// Stand-in for the capture agent: one speaker's sentences.
package com.cattura.share.processor.data_provider.elements;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Monologue {
    private String                              _speaker;
    private List<Sentence>                      _sentences;
}
