package com.elmeza.radiolight;

/**
 * An asset path of a station image: 0 the icon, 1 the background.
 */
public class Image {

    private String image;

    public Image(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
