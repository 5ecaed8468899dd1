#version 450

// RenderUpdate adaptive sharpening: each texel is pushed away from its four neighbours,
// less where the local contrast is already high, by up to HAKU_RU_STRENGTH.

layout(push_constant) uniform Push
{
	vec4 SourceSize;
	float HAKU_RU_STRENGTH;
} params;

#pragma parameter HAKU_RU_STRENGTH "RenderUpdate sharpness" 0.25 0.0 1.0 0.05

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

void main()
{
	vec2 px = params.SourceSize.zw;
	vec4 centre = texture(Source, vTexCoord);
	vec3 n = texture(Source, vTexCoord + vec2(0.0, -px.y)).rgb;
	vec3 s = texture(Source, vTexCoord + vec2(0.0, px.y)).rgb;
	vec3 w = texture(Source, vTexCoord + vec2(-px.x, 0.0)).rgb;
	vec3 e = texture(Source, vTexCoord + vec2(px.x, 0.0)).rgb;
	vec3 low = min(centre.rgb, min(min(n, s), min(w, e)));
	vec3 high = max(centre.rgb, max(max(n, s), max(w, e)));
	// Headroom to black and white relative to the local peak: small on strong edges.
	vec3 amount = sqrt(clamp(min(low, 1.0 - high) / max(high, vec3(0.00001)), 0.0, 1.0));
	vec3 weight = amount * (-0.2 * params.HAKU_RU_STRENGTH);
	vec3 result = ((n + s + w + e) * weight + centre.rgb) / (1.0 + 4.0 * weight);
	FragColor = vec4(clamp(result, 0.0, 1.0), centre.a);
}
