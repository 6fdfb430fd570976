/*
 * Callback that is asked to present the context with the given ID. It extends Serializable so
 * implementations can be stored wherever serializable objects are required.
 */
package ch.garvavan.model;

import java.io.Serializable;

public interface PresentContextListener extends Serializable {
    void presentContext(String contextID);
}
