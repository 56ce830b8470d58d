package com.dallevio.gta.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ads for a category plus the paging meta. Java, not Kotlin: the screens read an ad's
 * photos both as getPhotos() and as the property photos, and only a Java getter serves both. The
 * fields carry no nullability, so each screen decides what it checks.
 */
public class CategoryAnnounceData {

    public List<Item> data;
    public Meta meta;

    /**
     * One ad in the list. price and mileage are Strings.
     */
    public static class Item {
        public String id;
        public String name;
        public String price;
        public String city;
        public String addedAt;
        public String mileage;
        public Boolean special_offer;
        public String mainImage;
        public List<String> otherImages;
        public Owner owner;
        public List<MainOption> mainOptions;

        /**
         * Builds a new list, mainImage first; null otherImages leaves only mainImage.
         */
        public List<String> getPhotos() {
            List<String> list = new ArrayList<>();
            list.add(mainImage);
            if (otherImages != null) {
                list.addAll(otherImages);
            }
            return list;
        }
    }

    /**
     * The ad's owner; hasPhone tells whether a number can be asked for, the number is not here.
     */
    public static class Owner {
        public String id;
        public String name;
        public Boolean hasPhone;
    }

    /**
     * Wraps one option group.
     */
    public static class MainOption {
        public OptionGroup group;
    }

    /**
     * A named group of option values; the list screens show only the first value.
     */
    public static class OptionGroup {
        public String name;
        public List<Option> options;
    }

    /**
     * One option value; only its name is shown.
     */
    public static class Option {
        public String name;
    }
}
