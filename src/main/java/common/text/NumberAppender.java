package common.text;

public class NumberAppender {

    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }
}
