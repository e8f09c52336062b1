package it.lannorio.models;

/**
 * A drawer entry added from the Remote Config ExtraTopicsConfig: the PagerAdapter class it opens,
 * its title and icon resources, its menu id, and its kind (1 = news topic, 2 = other topic).
 */
public class ExtraTopic {
    /**
     * The PagerAdapter class opened by this entry; topicClassName holds its name.
     */
    public Class<?> topicClass;
    public String topicClassName;
    public int titleId;
    public int iconId;
    public int menuId;
    public int topicKind;
}
