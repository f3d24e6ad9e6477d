/*
 * A serializable holder for one crop rectangle, which is null until it is assigned.
 */
package app.resources;

import java.io.Serializable;

public class CropSession implements Serializable {
    public CropRect cropArea;
}
