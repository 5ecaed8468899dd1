#version 450

// RenderUpdate bicubic upscaling: a 4x4 Mitchell-Netravali filter with the shape set by
// HAKU_RU_CUBIC_B and HAKU_RU_CUBIC_C.

layout(push_constant) uniform Push
{
	vec4 SourceSize;
	float HAKU_RU_CUBIC_B;
	float HAKU_RU_CUBIC_C;
} params;

#pragma parameter HAKU_RU_CUBIC_B "RenderUpdate bicubic B" 0.333333 0.0 1.0 0.05
#pragma parameter HAKU_RU_CUBIC_C "RenderUpdate bicubic C" 0.333333 0.0 1.0 0.05

layout(std140, set = 0, binding = 0) uniform UBO
{
	mat4 MVP;
} global;

#pragma stage vertex
layout(location = 0) in vec4 Position;
layout(location = 1) in vec2 TexCoord;
layout(location = 0) out vec2 vTexCoord;

void main()
{
	gl_Position = global.MVP * Position;
	vTexCoord = TexCoord;
}

#pragma stage fragment
layout(location = 0) in vec2 vTexCoord;
layout(location = 0) out vec4 FragColor;
layout(set = 0, binding = 2) uniform sampler2D Source;

float cubic(float x, float b, float c)
{
	x = abs(x);
	if (x < 1.0)
		return ((12.0 - 9.0 * b - 6.0 * c) * x * x * x + (-18.0 + 12.0 * b + 6.0 * c) * x * x + (6.0 - 2.0 * b)) / 6.0;
	if (x < 2.0)
		return ((-b - 6.0 * c) * x * x * x + (6.0 * b + 30.0 * c) * x * x + (-12.0 * b - 48.0 * c) * x + (8.0 * b + 24.0 * c)) / 6.0;
	return 0.0;
}

void main()
{
	vec2 position = vTexCoord * params.SourceSize.xy - 0.5;
	vec2 f = fract(position);
	vec2 base = (floor(position) + 0.5) * params.SourceSize.zw;
	vec3 sum = vec3(0.0);
	float total = 0.0;
	for (int y = -1; y <= 2; y++)
	{
		for (int x = -1; x <= 2; x++)
		{
			float weight = cubic(float(x) - f.x, params.HAKU_RU_CUBIC_B, params.HAKU_RU_CUBIC_C) *
				cubic(float(y) - f.y, params.HAKU_RU_CUBIC_B, params.HAKU_RU_CUBIC_C);
			sum += texture(Source, base + vec2(x, y) * params.SourceSize.zw).rgb * weight;
			total += weight;
		}
	}
	FragColor = vec4(clamp(sum / total, 0.0, 1.0), 1.0);
}
