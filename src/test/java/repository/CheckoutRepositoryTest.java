/*
 * Checks what CheckoutRepository.loadCheckoutSession emits for a success, an error and an empty
 * API answer. Each run gives the repository an ApiService proxy whose methods all return one
 * LiveData, subscribes with observeForever, then posts the answer and pumps the main looper until
 * the last emission is no longer LOADING. The cached session lives in the ResourceRegistry
 * singleton, shared by all runs, so the checks depend on their order.
 */
package repository;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.MutableLiveData;
import api.ApiEmptyResponse;
import api.ApiErrorResponse;
import api.ApiResponse;
import api.ApiService;
import api.ApiSuccessResponse;
import checkout.AppExecutors;
import com.dalrinix.model.Order;
import com.dalrinix.model.response.CheckoutSession;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import resource.Resource;
import resource.ResourceRegistry;

@RunWith(RobolectricTestRunner.class)
public class CheckoutRepositoryTest {
    /** What loadCheckoutSession emits while the API answers with the given response. */
    private static List<String> emitted(ApiResponse<CheckoutSession> answer) throws InterruptedException {
        MutableLiveData<ApiResponse<CheckoutSession>> call = new MutableLiveData<>();
        // Every method of the proxy, whatever its arguments, returns the same call LiveData, so
        // whichever one the repository uses gets the posted answer.
        ApiService service = (ApiService) Proxy.newProxyInstance(ApiService.class.getClassLoader(),
                new Class<?>[] {ApiService.class}, (proxy, method, args) -> call);
        List<String> emitted = new ArrayList<>();
        new CheckoutRepository(new AppExecutors(), service).loadCheckoutSession(new Order())
                .observeForever(r -> emitted.add(r.getStatus() + " "
                        + (r.getData() == null ? null : r.getData().getOrderId())
                        + (r.getMessage() == null ? "" : " " + r.getMessage())));
        // postValue queues the answer on the main looper, so the observer sees LOADING before the
        // answer arrives.
        call.postValue(answer); // the API answers later, as a network call does
        // Waits up to 500 × 10 ms, five seconds, for an emission other than LOADING; the sleep
        // lets the repository's executor threads work while idle delivers what they posted.
        for (int i = 0; i < 500 && emitted.get(emitted.size() - 1).startsWith("LOADING"); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return emitted;
    }

    @Test
    public void networkBoundResourceEmitsLoadingThenSuccessOrError() throws Exception {
        assertEquals(List.of("LOADING null", "SUCCESS o1"),
                emitted(new ApiSuccessResponse<>(new CheckoutSession("o1", "c1", "u1", "new"))));
        // the session fetched above is now the cached one: an observer sees it as loading, then the outcome
        assertEquals(List.of("LOADING o1", "SUCCESS o2"),
                emitted(new ApiSuccessResponse<>(new CheckoutSession("o2", "c2", "u2", "new"))));
        // An error keeps the cached o2 as data and adds the exception's message.
        assertEquals(List.of("LOADING o2", "ERROR o2 timeout"),
                emitted(new ApiErrorResponse<>(new Exception("timeout"))));
        // An empty answer is SUCCESS with the cached o2, not a new session.
        assertEquals(List.of("LOADING o2", "SUCCESS o2"), emitted(new ApiEmptyResponse<>()));
        // After the error and the empty answer the registry still holds o2.
        assertEquals("o2", ResourceRegistry.Companion.getInstance().getCheckoutSession().getValue().getOrderId());
    }
}
