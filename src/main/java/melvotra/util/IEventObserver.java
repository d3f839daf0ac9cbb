package melvotra.util;

/**
 * Told of the events an {@link Events} recorded.
 */
public interface IEventObserver {
  void update(Events events);
}
