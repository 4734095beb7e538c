// Stand-in for the capture agent: a transcript word, or a space between words.
package com.cattura.share.processor.data_provider.elements;

import lombok.Data;

@Data
public class Word {

    private String                              _text;
    private int                                 _startMs;
    private int                                 _endMs;
    private int                                 _spokenEndMs;
    private float                               _confidence;
    private boolean                             _space;

    public void                                 appendText(String text) {
        _text = _text + text;
    }
}
