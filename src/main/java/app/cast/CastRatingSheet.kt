/*
 * Shows a bottom sheet where the user picks a one-to-five star rating. onCreateView inflates the
 * layout, and onViewCreated then finds the five stars, review field and submit button and wires a
 * click handler to each. Every star handler first repaints the whole row through setStarImages.
 * One to three stars reveal the review field and submit button, while four or five hide them, open
 * the store listing and close the sheet. Submitting closes the sheet and shows a thank-you toast.
 */
package app.cast

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dralalor.aderaser.R

class CastRatingSheet : BottomSheetDialogFragment() {
    /**
     * Low ratings ask for a written review instead of opening the store, so the field and button
     * become visible and stay that way until a four- or five-star tap hides them again.
     */
    private fun rateOneStar(reviewText: EditText, reviewButton: Button, star1: ImageButton, star2: ImageButton, star3: ImageButton, star4: ImageButton, star5: ImageButton, clickedView: View) {
        setStarImages(star1, star2, star3, star4, star5, 1)
        reviewText.visibility = View.VISIBLE
        reviewButton.visibility = View.VISIBLE
    }

    private fun rateTwoStars(reviewText: EditText, reviewButton: Button, star1: ImageButton, star2: ImageButton, star3: ImageButton, star4: ImageButton, star5: ImageButton, clickedView: View) {
        setStarImages(star1, star2, star3, star4, star5, 2)
        reviewText.visibility = View.VISIBLE
        reviewButton.visibility = View.VISIBLE
    }

    private fun rateThreeStars(reviewText: EditText, reviewButton: Button, star1: ImageButton, star2: ImageButton, star3: ImageButton, star4: ImageButton, star5: ImageButton, clickedView: View) {
        setStarImages(star1, star2, star3, star4, star5, 3)
        reviewText.visibility = View.VISIBLE
        reviewButton.visibility = View.VISIBLE
    }

    /**
     * A view intent for the store listing, restricted by setPackage to the store app's package, is
     * started from this sheet, and the sheet is then dismissed, so no further star taps reach it.
     */
    private fun rateFourStars(reviewText: EditText, reviewButton: Button, castRatingSheet: CastRatingSheet, star1: ImageButton, star2: ImageButton, star3: ImageButton, star4: ImageButton, star5: ImageButton, clickedView: View) {
        setStarImages(star1, star2, star3, star4, star5, 4)
        reviewText.visibility = View.GONE
        reviewButton.visibility = View.GONE
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.aderaser")
        intent.setPackage("com.android.vending")
        castRatingSheet.startActivity(intent)
        castRatingSheet.dismiss()
    }

    /**
     * Follows the same steps as rateFourStars; only the count passed to setStarImages differs.
     */
    private fun rateFiveStars(reviewText: EditText, reviewButton: Button, castRatingSheet: CastRatingSheet,
                              star1: ImageButton, star2: ImageButton, star3: ImageButton, star4: ImageButton, star5: ImageButton, clickedView: View) {
        setStarImages(star1, star2, star3, star4, star5, 5)
        reviewText.visibility = View.GONE
        reviewButton.visibility = View.GONE
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.aderaser")
        intent.setPackage("com.android.vending")
        castRatingSheet.startActivity(intent)
        castRatingSheet.dismiss()
    }

    /**
     * The sheet is dismissed first, and the toast then takes the context from requireContext.
     */
    private fun thankForReview(castRatingSheet: CastRatingSheet, clickedView: View) {
        castRatingSheet.dismiss()
        Toast.makeText(castRatingSheet.requireContext(), "Thank you for reviewing!", Toast.LENGTH_SHORT
        ).show()
    }

    //Controls the amount of stars shown when rating the app
    private fun setStarImages(
        star1: ImageButton,
        star2: ImageButton,
        star3: ImageButton,
        star4: ImageButton,
        star5: ImageButton,
        numFilledStars: Int
    ) {
        // Stars fill from the left: index i gets the filled image when i < numFilledStars, so for
        // 3, indexes 0 to 2 are filled and 3 and 4 are unfilled. A count of 0 or less empties all
        // five, and 5 or more fills all five.
        val stars = arrayOf(star1, star2, star3, star4, star5)

        for (i in 0..4) {
            if (i < numFilledStars) {
                stars[i].setImageResource(R.drawable.cast_filled_star)
            } else {
                stars[i].setImageResource(R.drawable.cast_unfilled_star)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Define the Stars
        val star1 = view.findViewById<ImageButton>(R.id.cast_rating_star_first)
        val star2 = view.findViewById<ImageButton>(R.id.cast_rating_star_second)
        val star3 = view.findViewById<ImageButton>(R.id.cast_rating_star_third)
        val star4 = view.findViewById<ImageButton>(R.id.cast_rating_star_fourth)
        val star5 = view.findViewById<ImageButton>(R.id.cast_rating_star_fifth)

        //Define the review text and submit button
        val reviewText = view.findViewById<EditText>(R.id.cast_review_text)
        val reviewButton = view.findViewById<Button>(R.id.cast_submit_button)

        //Click Listener Task for the Stars
        star1.setOnClickListener { view -> rateOneStar(reviewText, reviewButton, star1, star2, star3, star4, star5, view) }
        star2.setOnClickListener { view -> rateTwoStars(reviewText, reviewButton, star1, star2, star3, star4, star5, view) }
        star3.setOnClickListener { view -> rateThreeStars(reviewText, reviewButton, star1, star2, star3, star4, star5, view) }
        // This holds the fragment itself, because inside the click lambdas the four- and five-star
        // handlers and the submit handler need it to start the intent, dismiss the sheet and get a
        // context.
        val castRatingSheet = this
        star4.setOnClickListener { view -> rateFourStars(reviewText, reviewButton, castRatingSheet, star1, star2, star3, star4, star5, view) }
        star5.setOnClickListener { view -> rateFiveStars(reviewText, reviewButton, castRatingSheet, star1, star2, star3, star4, star5, view) }
        reviewButton.setOnClickListener { view -> thankForReview(castRatingSheet, view) }
    }

    /**
     * The returned view is the one passed to onViewCreated, so this layout must contain every
     * star, field and button ID looked up there.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cast_rating_dialog, container, false)
    }
}
