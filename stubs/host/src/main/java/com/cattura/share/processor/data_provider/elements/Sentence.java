// Stand-in for the capture agent: a sentence's words.
package com.cattura.share.processor.data_provider.elements;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Sentence {
    private List<Word>                          _words;
}
