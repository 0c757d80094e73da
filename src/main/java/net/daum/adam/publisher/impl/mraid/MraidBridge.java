/*
 * Empty marker interface that MraidViewController implements.
 */
package net.daum.adam.publisher.impl.mraid;

public interface MraidBridge {
}
