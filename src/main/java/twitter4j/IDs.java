/*
 * Declares a serializable response type whose payload is an array of long IDs.
 */
package twitter4j;

import java.io.Serializable;

public interface IDs extends TwitterResponse, CursorSupport, Serializable
{
    long[] getIDs();
}
