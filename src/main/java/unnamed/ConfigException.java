/*
 * Holds a text, read by getText, apart from the Throwable message.
 */
package unnamed;

public final class ConfigException extends Throwable
{
    private String text;

    ConfigException(String text)
    {
        super();
        this.text = text;
    }

    final String getText()
    {
        return text;
    }
}
