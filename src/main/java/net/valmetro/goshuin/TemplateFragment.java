package net.valmetro.goshuin;

import androidx.fragment.app.Fragment;

/**
 * Fragmentのテンプレート
 * The common base of the app's screens; its subclasses need nothing beyond Fragment itself.
 */
public class TemplateFragment extends Fragment {
}
