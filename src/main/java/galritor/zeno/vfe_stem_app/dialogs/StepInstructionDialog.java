/*
 * Shows up to four instruction rows in a full-width dialog, each row a check or cross icon beside
 * a text, and closes it from a back button. The constructor gathers the rows' layouts, icons and
 * texts into three lists with matching indexes. setInstructions fills the rows by index. show()
 * closes the dialog again at once unless setInstructions has accepted a list first.
 */
package galritor.zeno.vfe_stem_app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import galritor.zeno.vfe_stem_app.R;

import java.util.ArrayList;

public class StepInstructionDialog extends Dialog implements View.OnClickListener {

    Button cancelButton;

    ConstraintLayout instructionLayout1, instructionLayout2, instructionLayout3, instructionLayout4;
    /**
     * Index i of layouts, imageViews and textViews always refers to the same on-screen row,
     * because each list is filled in order from row 1 to row 4.
     */
    ArrayList<ConstraintLayout> layouts;

    ImageView instructionImage1, instructionImage2, instructionImage3, instructionImage4;
    ArrayList<ImageView> imageViews;

    TextView instruction1TV, instruction2TV, instruction3TV, instruction4TV;
    ArrayList<TextView> textViews;

    /**
     * Only setInstructions sets this to true, and show() reads it.
     */
    boolean initialized;

    public StepInstructionDialog(@NonNull Context context) {
        super(context);
        this.setContentView(R.layout.dialog_step_instructions);

        layouts = new ArrayList<>();
        imageViews = new ArrayList<>();
        textViews = new ArrayList<>();

        instructionLayout1 = findViewById(R.id.dialog_constraintlayout_1);
        instructionLayout2 = findViewById(R.id.dialog_constraintlayout_2);
        instructionLayout3 = findViewById(R.id.dialog_constraintlayout_3);
        instructionLayout4 = findViewById(R.id.dialog_constraintlayout_4);
        layouts.add(instructionLayout1);    layouts.add(instructionLayout2);
        layouts.add(instructionLayout3);    layouts.add(instructionLayout4);

        instructionImage1 = findViewById(R.id.dialog_imageview_1);
        instructionImage2 = findViewById(R.id.dialog_imageview_2);
        instructionImage3 = findViewById(R.id.dialog_imageview_3);
        instructionImage4 = findViewById(R.id.dialog_imageview_4);
        imageViews.add(instructionImage1);  imageViews.add(instructionImage2);
        imageViews.add(instructionImage3);  imageViews.add(instructionImage4);

        instruction1TV = findViewById(R.id.dialog_textview_1);
        instruction2TV = findViewById(R.id.dialog_textview_2);
        instruction3TV = findViewById(R.id.dialog_textview_3);
        instruction4TV = findViewById(R.id.dialog_textview_4);
        textViews.add(instruction1TV);  textViews.add(instruction2TV);
        textViews.add(instruction3TV);  textViews.add(instruction4TV);

        initialized = false;

        cancelButton = findViewById(R.id.dialog_button_back);
        cancelButton.setOnClickListener(this);

        // Copies the current window attributes and changes the width to match the parent, so the
        // dialog spans the screen while its height follows its content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

    }

    public void setInstructions(ArrayList<StepInstruction> instructions){
        // A list of more than four is refused and leaves initialized as it was, since there are
        // only four rows. An empty list still counts as accepted and fills no row.
        if(instructions.size() <= 4)    initialized = true;
        else return;
        int counter = 0;
        for (StepInstruction instruction: instructions) {

            // With two instructions, rows 0 and 1 are made visible and filled, and rows 2 and 3
            // are left as they were.
            layouts.get(counter).setVisibility(View.VISIBLE);

            if(instruction.good){
                imageViews.get(counter).setImageResource(R.drawable.ic_check_positive);
            } else {
                imageViews.get(counter).setImageResource(R.drawable.ic_check_negative);
            }
            textViews.get(counter).setText(instruction.text);
            counter++;
        }
    }

    @Override
    public void show() {
        super.show();
        // The dialog is shown before the check, so without accepted instructions it appears and is
        // dismissed straight away.
        if(!initialized) dismiss();
    }

    @Override
    public void onClick(View view) {
        // The back button is the only view given this listener, so its click closes the dialog.
        dismiss();
    }

    /**
     * Holds one row's data: good picks the positive check icon and false picks the negative one,
     * while text goes to the row's TextView.
     */
    public static class StepInstruction{

        boolean good;
        String text;

        public StepInstruction(boolean good, String text){
            this.good = good;
            this.text = text;
        }
    }
}
