package com.bit.mobilewaiter.data;

/**
 * A tab of the category menu: the stored category code and the name shown for it.
 */
public class MenuCategoryData {
    private String category;
    private String name;

    public MenuCategoryData(String category, String name) {
        this.category = category;
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }
}
