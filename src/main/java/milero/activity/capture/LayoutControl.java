/*
 * Keeps track of one active panel and one key-capture model layout that share a container view,
 * and switches between them. switchPanel works as a toggle. A different panel replaces and
 * releases the current one and hides the model layout. Calling it again with the panel that is
 * showing hides and releases that panel and brings the model layout back. switchModelLayout
 * releases any panel and shows the given model layout, and releaseAll tears both down with
 * animation off. setContainer has to be called before any switch that changes the container's
 * visibility.
 */
package milero.activity.capture;

import android.view.View;
import android.view.ViewGroup;

import app.util.Logger;

public class LayoutControl
{

	private PanelCaptureModel panel;
	private KeyCaptureModel modelLayout;
	private ViewGroup container;

	public void switchPanel(PanelCaptureModel panel2)
	{
		if (panel2 == null)
		{
			return;
		}

		// A panel that differs from the current one replaces it, and the old panel is hidden and
		// released first. Passing the current panel keeps it, so the showing check below decides
		// between opening and closing it.
		if (!panel2.equals(panel))
		{
			if (panel != null)
			{
				panel.hide();
				panel.release();
				panel = null;
			}

			panel = panel2;
		}

		if (panel == null)
		{
			if ((modelLayout != null) && !modelLayout.isShowing())
			{
				modelLayout.show2();
				container.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// If the panel is not yet visible it opens over the hidden model layout. If it is
			// already visible, this call closes it and restores the model layout.
			if (!panel.isShowing())
			{
				if (modelLayout != null)
				{
					modelLayout.hide();
					// Only these four panel types collapse the container. Any other panel type
					// leaves the container visible while the model layout is hidden.
					if (panel2 instanceof ModelSelectLayout || panel2 instanceof GridSettingsPanel || panel2 instanceof CapturePanel2 || panel2 instanceof StylePanel)
					{
						container.setVisibility(View.GONE);
					}

				}
				panel.show2();
			}
			else
			{
				panel.hide();
				panel.release();
				panel = null;

				if ((modelLayout != null) && !modelLayout.isShowing())
				{
					modelLayout.show2();
					container.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public PanelCaptureModel getPanel()
	{
		return panel;
	}

	public void releaseAll()
	{
		if (panel != null)
		{
			panel.setAnimated(false);
			panel.hide();
			panel.release();
			panel = null;
		}

		if (modelLayout != null)
		{
			modelLayout.setAnimated(false);
			modelLayout.hide();
			modelLayout.release();
			modelLayout = null;
		}
	}

	public void switchModelLayout(KeyCaptureModel modelLayout2)
	{
		Logger.verbose("LayoutControl", "switchModelLayout");
		if (modelLayout2 == null)
		{
			return;
		}

		if (panel != null)
		{
			panel.hide();
			panel.release();
			panel = null;
		}

		// The same instance is only re-shown, never released, so its state survives the call.
		if (modelLayout == modelLayout2)
		{
			if (!modelLayout.isShowing())
			{
				modelLayout.show2();
				container.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (modelLayout != null)
			{
				modelLayout.hide();
				modelLayout.release();
				modelLayout = null;
			}

			modelLayout = modelLayout2;

			modelLayout.show2();
			container.setVisibility(View.VISIBLE);
		}
	}

	public KeyCaptureModel getModelLayout()
	{
		return modelLayout;
	}

	public void setContainer(ViewGroup con)
	{
		container = con;
	}
}
