/*
 * Plain mutable holder for one advertisement's settings. Each getter returns one private field and
 * each setter overwrites it with no checks, so every value is taken exactly as the caller gives
 * it.
 */
package com.brivozo.util;

/**
 * Advertisement data structure
 */
public class Advertise {
    private int id; //广告id
    private String image; //图片地址
    private int width; //图片宽度
    private int height; //图片高度
    private String url; //网址
    /**
     * The fields from here down have no existing notes. They default to 0 until set, and nothing
     * here limits their range or ties begin to end.
     */
    private int times;
    private int interval;
    private int begin;
    private int end;
    private int count;

    public int getBegin() {
        return begin;
    }

    public int getCount() {
        return count;
    }

    public int getEnd() {
        return end;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getInterval() {
        return interval;
    }

    public int getTimes() {
        return times;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
