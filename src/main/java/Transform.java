/**
 * A rigid transform, identity by default: forward rotates then shifts, backward undoes it.
 */
class Transform {

	double[][] rotation = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	double[] shift = {0, 0, 0};

	void forward(double[] xyz) {
		// The clone is read while xyz is overwritten.
		double[] v = xyz.clone();
		for (int i=0;i<3;i++)
			xyz[i] = rotation[i][0] * v[0] + rotation[i][1] * v[1] + rotation[i][2] * v[2] + shift[i];
	}

	/**
	 * Uses the transposed rotation, which inverts it only for an orthonormal matrix. Example:
	 * shift (1, 0, 0) takes the origin to (-1, 0, 0).
	 */
	void backward(double[] xyz) {
		double[] v = new double[3];
		for (int i=0;i<3;i++)
			v[i] = xyz[i] - shift[i];
		for (int i=0;i<3;i++)
			xyz[i] = rotation[0][i] * v[0] + rotation[1][i] * v[1] + rotation[2][i] * v[2];
	}
}
