package support;

import java.lang.reflect.Field;

import play.test.FakeRequest;

/** Gives a fake request another client address, as Play passes it (X-Forwarded-For lists included). */
public class Remote {

  public static FakeRequest from(String address, FakeRequest request) {
    try {
      Field wrapped = FakeRequest.class.getDeclaredField("fake");
      wrapped.setAccessible(true);
      Object fake = wrapped.get(request);
      Field remote = fake.getClass().getDeclaredField("remoteAddress");
      remote.setAccessible(true);
      remote.set(fake, address);
      return request;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
