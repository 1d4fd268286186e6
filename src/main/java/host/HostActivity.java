package host;

/**
 * The activity that hosts the upgrade flow.
 */
public class HostActivity extends androidx.appcompat.app.AppCompatActivity {
}
